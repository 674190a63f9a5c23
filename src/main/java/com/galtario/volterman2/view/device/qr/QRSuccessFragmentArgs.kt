/*
 * Holds the one required DeviceModel argument for the QR success screen and converts it to and
 * from a Bundle under the key "qrScanResultDevice". toBundle chooses putParcelable or
 * putSerializable by checking at run time which interface DeviceModel implements. fromBundle reads
 * the same key back and rejects a missing or null value. Both methods must use the same key
 * string, or a round trip fails with the missing-argument exception.
 */
package com.galtario.volterman2.view.device.qr

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import com.galtario.volterman2.model.DeviceModel
import java.io.Serializable

data class QRSuccessFragmentArgs(
    val qrScanResultDevice: DeviceModel
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        // The check is made on the DeviceModel class, not on the instance. Parcelable is tested
        // first, so a model that implements both interfaces is stored as a Parcelable.
        if (Parcelable::class.java.isAssignableFrom(DeviceModel::class.java)) {
            result.putParcelable("qrScanResultDevice", this.qrScanResultDevice as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(DeviceModel::class.java)) {
            result.putSerializable("qrScanResultDevice", this.qrScanResultDevice as Serializable)
        } else {
            // Reached only when DeviceModel implements neither interface, in which case the
            // argument cannot be put into a Bundle.
            throw UnsupportedOperationException(DeviceModel::class.java.name +
                " must implement Parcelable or Serializable or must be an Enum.")
        }
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): QRSuccessFragmentArgs {
            // The class loader is set before any value is read so the Bundle can resolve the
            // DeviceModel class when it unmarshals the stored value.
            bundle.classLoader = QRSuccessFragmentArgs::class.java.classLoader
            val __qrScanResultDevice : DeviceModel?
            if (bundle.containsKey("qrScanResultDevice")) {
                if (Parcelable::class.java.isAssignableFrom(DeviceModel::class.java) ||
                    Serializable::class.java.isAssignableFrom(DeviceModel::class.java)) {
                    // bundle.get returns the value whichever put method stored it, so one cast
                    // covers both the Parcelable path and the Serializable path.
                    __qrScanResultDevice = bundle.get("qrScanResultDevice") as DeviceModel?
                } else {
                    throw
                        UnsupportedOperationException(DeviceModel::class.java.name +
                            " must implement Parcelable or Serializable or must be an Enum.")
                }
                // A key that is present but maps to null is rejected here, apart from the
                // missing-key case below.
                if (__qrScanResultDevice == null) {
                    throw IllegalArgumentException("Argument \"qrScanResultDevice\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"qrScanResultDevice\" is missing and does not have an android:defaultValue")
            }
            return QRSuccessFragmentArgs(qrScanResultDevice = __qrScanResultDevice)
        }
    }
}
