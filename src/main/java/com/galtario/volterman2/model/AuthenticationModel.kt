/*
 * Holds four nullable form strings and lets Android write them to a Parcel and rebuild them
 * through CREATOR. writeToParcel and the Parcel constructor share one field order.
 */
package com.galtario.volterman2.model

import android.os.Parcel
import android.os.Parcelable

class AuthenticationModel(
    var emailAddress: String? = "",
    var password: String? = "",
    var fullName: String? = "",
    var confirmPassword: String? = ""
) : Parcelable {
    /**
     * Reads in the same order that writeToParcel writes, so reordering either side would swap
     * values, for example the password into emailAddress.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(emailAddress)
        parcel.writeString(password)
        parcel.writeString(fullName)
        parcel.writeString(confirmPassword)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<AuthenticationModel> {
        override fun createFromParcel(parcel: Parcel): AuthenticationModel {
            return AuthenticationModel(parcel)
        }

        override fun newArray(size: Int): Array<AuthenticationModel?> {
            return arrayOfNulls(size)
        }
    }
}
