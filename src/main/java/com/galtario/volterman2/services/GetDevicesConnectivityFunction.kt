package com.galtario.volterman2.services

import com.galtario.volterman2.database.entity.Device
import com.galtario.volterman2.model.DeviceModel
import com.galtario.volterman2.utils.deviceType

import io.reactivex.ObservableEmitter
import io.reactivex.Single
import io.reactivex.functions.Function

internal class GetDevicesConnectivityFunction(
    val outer: GetDevicesOnSubscribe,
    val subscriber: ObservableEmitter<List<DeviceModel>>
) : Function<Boolean, Single<List<DeviceModel>>> {
    override fun apply(isConnectedToInternet: Boolean): Single<List<DeviceModel>> {
        return if (isConnectedToInternet) {
            outer.service.privateService
                .getDeviceList()
                .map(DevicesToDeviceModels)
                .map { models ->
                    // "2" is the PC device type, kept locally: the other types are cleared
                    deviceType.keys.filter { it != "2" }.forEach { outer.deviceDao.deleteAllDevicesBesidePC(it) }
                    // A field the API leaves out is stored as "", as passport covers store theirs,
                    // so one such device does not fail the refresh after the non-PC rows are gone.
                    // The id (the row's key) and the type (what the clearing above goes by) are
                    // still force-unwrapped.
                    models.map {
                        Device(
                            it.id!!,
                            it.uuid ?: "",
                            it.phone ?: "",
                            it.name ?: "",
                            it.type!!,
                            it.macAddress ?: "",
                            it.wifiAddress ?: ""
                        )
                    }.let {
                        outer.deviceDao.insertAll(it)
                    }
                    // The API models, not the stored rows, continue down the chain.
                    models
                }
                .map(GetDevicesPcFunction(this))
        } else {
            // Offline path reads stored devices. An empty list ends in NoInternetException.
            outer.deviceDao.loadAllDevices()
                .toSingle()
                .flatMap(DbDevicesToDeviceModels)
        }
    }
}
