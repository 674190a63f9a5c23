/*
 * Describes a paired device both as a Gson-mapped record and as a Parcelable, and builds instances
 * from database Device rows through Rx Singles. Parceling writes seven strings and then
 * versionCode in one fixed order that the parcel constructor reads back in the same order. The
 * state field is not written, so a copy restored from a parcel starts Disconnected. The UUID
 * helpers build service UUIDs by swapping the part of uuid before its first hyphen for a
 * four-digit prefix.
 */
package com.galtario.volterman2.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import com.galtario.volterman2.database.entity.Device
import com.galtario.volterman2.utils.ConnectedDeviceType
import io.reactivex.Observable
import io.reactivex.Single
import java.util.UUID

class DeviceModel(@field:SerializedName("_id") var id: String? = null,
                         @field:SerializedName("uuid") var uuid: String? = null,
                         @field:SerializedName("phone") var phone: String? = null,
                         @field:SerializedName("name") var name: String? = null,
                         @field:SerializedName("type") var type: String? = null,
                         @field:SerializedName("macAddress") var macAddress: String? = null,
                         @field:SerializedName("wifiAddress") var wifiAddress: String? = null,
                         @field:SerializedName("versionCode") var versionCode: Int = 0,
                         var state: ConnectionStateModel = ConnectionStateModel.Disconnected) : Parcelable{
    /**
     * Reads values in exactly the order writeToParcel writes them. Reordering either side shifts
     * values into the wrong properties.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readInt()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(uuid)
        parcel.writeString(phone)
        parcel.writeString(name)
        parcel.writeString(type)
        parcel.writeString(macAddress)
        parcel.writeString(wifiAddress)
        parcel.writeInt(versionCode)
    }

    /**
     * Returns 0 because no file descriptors are written.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Example: uuid "12345678-aaaa-bbbb-cccc-dddddddddddd" gives
     * "0001-aaaa-bbbb-cccc-dddddddddddd". A null uuid throws. With no hyphen, indexOf returns -1
     * and substring throws.
     */
    fun getCurrentStateUUID(): UUID{
        return UUID.fromString("0001"+uuid!!.substring(uuid!!.indexOf('-')))
    }

    /**
     * Uses the same derivation as getCurrentStateUUID, with prefix 0002.
     */
    fun getBatteryInfoUUID(): UUID{
        return UUID.fromString("0002"+uuid!!.substring(uuid!!.indexOf('-')))
    }

    /**
     * Uses the same derivation with prefix 0005.
     */
    fun getFileServerUUID(): UUID{
        return UUID.fromString("0005"+uuid!!.substring(uuid!!.indexOf('-')))
    }

    /**
     * Uses the same derivation with prefix 0003.
     */
    fun getHotspotUUID(): UUID{
        return UUID.fromString("0003"+uuid!!.substring(uuid!!.indexOf('-')))
    }

    /**
     * Only the exact string "2" maps to PassportCover. A null type or any other value yields
     * Wallet.
     */
    fun getDeviceType(): ConnectedDeviceType{
        if(type == "2"){
            return ConnectedDeviceType.PassportCover
        }else{
            return ConnectedDeviceType.Wallet
        }
    }

    /**
     * Named CREATOR so Android's Parcelable lookup finds it. It also holds the Device conversions.
     */
    companion object CREATOR : Parcelable.Creator<DeviceModel> {
        override fun createFromParcel(parcel: Parcel): DeviceModel {
            return DeviceModel(parcel)
        }

        override fun newArray(size: Int): Array<DeviceModel?> {
            return arrayOfNulls(size)
        }

        /**
         * Wraps one Device so the Single emits one model. versionCode stays 0 and state stays
         * Disconnected, because neither is copied from Device.
         */
        fun createFromDevice(device: Device): Single<DeviceModel>{
            return Single.fromObservable(
                Observable.just(device)
                    .map{ _device ->
                        DeviceModel(
                            id = _device._id,
                            uuid = _device.uuid,
                            phone = _device.phone,
                            name = _device.name,
                            type = _device.type,
                            macAddress = _device.macAddress,
                            wifiAddress = _device.wifiAddress)
                    })
        }

        /**
         * fromArray(devices) emits the whole list as a single item, so the Single emits one list
         * mapped entry by entry. An empty input gives an empty list.
         */
        fun createListFromDevice(devices: List<Device>): Single<List<DeviceModel>>{
            return Single.fromObservable(Observable.fromArray(devices)
                .map{ _devices ->
                    _devices.map{ _device -> DeviceModel(
                            id = _device._id,
                            uuid = _device.uuid,
                            phone = _device.phone,
                            name = _device.name,
                            type = _device.type,
                            macAddress = _device.macAddress,
                            wifiAddress = _device.wifiAddress)}
                })

        }
    }
}
