/*
 * Carries the scanned DeviceModel into the naming screen as a bundle entry under the key
 * "qrScanResultDevice". toBundle writes it as Parcelable or Serializable, whichever DeviceModel
 * implements. fromBundle reads it back and throws if the key is missing, the value is null, or
 * DeviceModel is neither type.
 */
package com.galtario.volterman2.view.device

import android.os.Bundle
import android.os.Parcelable

import androidx.navigation.NavArgs

import com.galtario.volterman2.model.DeviceModel

import java.io.Serializable

data class DeviceNameFragmentArgs(
  val qrScanResultDevice: DeviceModel
) : NavArgs {
  fun toBundle(): Bundle {
    val result = Bundle()
    // Parcelable is checked first, so a type that implements both is written as Parcelable.
    if (Parcelable::class.java.isAssignableFrom(DeviceModel::class.java)) {
      result.putParcelable("qrScanResultDevice", this.qrScanResultDevice as Parcelable)
    } else if (Serializable::class.java.isAssignableFrom(DeviceModel::class.java)) {
      result.putSerializable("qrScanResultDevice", this.qrScanResultDevice as Serializable)
    } else {
      throw UnsupportedOperationException(DeviceModel::class.java.name +
          " must implement Parcelable or Serializable or must be an Enum.")
    }
    return result
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): DeviceNameFragmentArgs {
      // Setting this class's loader lets the bundle find the app's own classes when it rebuilds
      // the stored object.
      bundle.setClassLoader(DeviceNameFragmentArgs::class.java.classLoader)
      val __qrScanResultDevice : DeviceModel?
      if (bundle.containsKey("qrScanResultDevice")) {
        if (Parcelable::class.java.isAssignableFrom(DeviceModel::class.java) ||
            Serializable::class.java.isAssignableFrom(DeviceModel::class.java)) {
          // bundle.get returns the stored object whichever way it was written; the cast throws
          // ClassCastException if some other type sits under the key.
          __qrScanResultDevice = bundle.get("qrScanResultDevice") as DeviceModel?
        } else {
          throw UnsupportedOperationException(DeviceModel::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
        if (__qrScanResultDevice == null) {
          throw IllegalArgumentException("Argument \"qrScanResultDevice\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"qrScanResultDevice\" is missing and does not have an android:defaultValue")
      }
      return DeviceNameFragmentArgs(__qrScanResultDevice)
    }
  }
}
