/*
 * Builds the two navigation actions that leave the QR scan screen: the failure action takes no
 * arguments, and the success action puts the scanned DeviceModel into the arguments Bundle.
 */
package com.galtario.volterman2.view.device.qr

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.galtario.volterman2.R
import com.galtario.volterman2.model.DeviceModel
import java.io.Serializable

class QRScanFragmentDirections private constructor() {
  private data class ActionToQrSuccess(val qrScanResultDevice: DeviceModel) : NavDirections {
    override fun getActionId(): Int = R.id.actionToQrSuccess

    @Suppress("CAST_NEVER_SUCCEEDS")
    override fun getArguments(): Bundle {
        val result = Bundle()
        // The check is made on DeviceModel's class, not on the instance, and Parcelable wins when
        // both interfaces apply. A type implementing neither makes getArguments throw once
        // navigation asks for the arguments. The key must match the name QRSuccessFragmentArgs
        // reads back.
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
  }

  companion object {
    fun actionToQrFailed(): NavDirections = ActionOnlyNavDirections(R.id.actionToQrFailed)

    fun actionToQrSuccess(qrScanResultDevice: DeviceModel): NavDirections =
        ActionToQrSuccess(qrScanResultDevice)
  }
}
