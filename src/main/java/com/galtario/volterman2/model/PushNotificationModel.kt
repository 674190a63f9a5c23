package com.galtario.volterman2.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * Push payload: Gson fills deviceId and folder from the "data" JSON; message and title are set
 * from the push's own fields.
 */
class PushNotificationModel(@field:SerializedName("deviceId") var deviceId: String? = null,
                            @field:SerializedName("folder") var folder: String? = null,
                            @field:SerializedName("message") var message: String = "",
                            @field:SerializedName("title") var title: String = "") : Parcelable {

    constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readString(),
            parcel.readString() ?: "",
            parcel.readString() ?: "")

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(deviceId)
        parcel.writeString(folder)
        parcel.writeString(message)
        parcel.writeString(title)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<PushNotificationModel> {
        override fun createFromParcel(parcel: Parcel): PushNotificationModel {
            return PushNotificationModel(parcel)
        }

        override fun newArray(size: Int): Array<PushNotificationModel?> {
            return arrayOfNulls(size)
        }
    }
}
