/*
 * Builds the navigation action from the QR success screen to the device-name screen, carrying the
 * scanned DeviceModel. The constructor and the action type are both private, so callers can get a
 * NavDirections only through actionToDeviceName. getArguments packs the device under
 * "qrScanResultDevice", preferring Parcelable over Serializable.
 */
package com.galtario.volterman2.view.device.qr

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavDirections
import com.galtario.volterman2.R
import com.galtario.volterman2.model.DeviceModel
import java.io.Serializable

class QRSuccessFragmentDirections private constructor() {
    private data class ActionToDeviceName(
        val qrScanResultDevice: DeviceModel
    ) : NavDirections {
        /**
         * NavController looks up this action id in the navigation graph to find the destination.
         */
        override fun getActionId(): Int = R.id.actionToDeviceName

        override fun getArguments(): Bundle {
            val result = Bundle()
            if (Parcelable::class.java.isAssignableFrom(DeviceModel::class.java)) {
                result.putParcelable("qrScanResultDevice", this.qrScanResultDevice as Parcelable)
            } else if (Serializable::class.java.isAssignableFrom(DeviceModel::class.java)) {
                result.putSerializable("qrScanResultDevice", this.qrScanResultDevice as
                    Serializable)
            } else {
                // Thrown only when DeviceModel implements neither interface, so the action cannot
                // carry its argument.
                throw UnsupportedOperationException(DeviceModel::class.java.name +
                    " must implement Parcelable or Serializable or must be an Enum.")
            }
            return result
        }
    }

    companion object {
        fun actionToDeviceName(qrScanResultDevice: DeviceModel): NavDirections =
            ActionToDeviceName(qrScanResultDevice)
    }
}
