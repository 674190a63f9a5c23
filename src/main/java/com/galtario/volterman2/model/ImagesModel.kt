/*
 * Packs image paths and a date into a Parcelable so they can be passed between Android components.
 */
package com.galtario.volterman2.model

import android.os.Parcel
import android.os.Parcelable

class ImagesModel(val images: List<String>?, val date: String) : Parcelable {
    /**
     * Reads the fields in the same order writeToParcel writes them, and a null date read back
     * throws.
     */
    constructor(parcel: Parcel) : this(
        parcel.createStringArrayList(),
        parcel.readString()!!
    )

    /**
     * A null images list is written so that it is read back as null.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeStringList(images)
        parcel.writeString(date)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ImagesModel> {
        override fun createFromParcel(parcel: Parcel): ImagesModel {
            return ImagesModel(parcel)
        }

        override fun newArray(size: Int): Array<ImagesModel?> {
            return arrayOfNulls(size)
        }
    }
}
