/*
 * Gives the navigation action from the pairing screen to the not-found screen as NavDirections
 * with no arguments.
 */
package com.galtario.volterman2.connection

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.galtario.volterman2.R

class PairingFragmentDirections private constructor() {
  companion object {
    fun actionPairingToDeviceNotFound(): NavDirections =
        ActionOnlyNavDirections(R.id.actionPairingToDeviceNotFound)
  }
}
