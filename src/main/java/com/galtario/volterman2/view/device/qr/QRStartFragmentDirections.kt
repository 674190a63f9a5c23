/*
 * Gives QRStartFragment the argument-free actionToQrScan navigation action that opens the scan
 * screen.
 */
package com.galtario.volterman2.view.device.qr

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.galtario.volterman2.R

class QRStartFragmentDirections private constructor() {
  companion object {
    fun actionToQrScan(): NavDirections = ActionOnlyNavDirections(R.id.actionToQrScan)
  }
}
