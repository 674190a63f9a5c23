/*
 * Gives the navigation action from the pre-pairing screen to the pairing progress screen as
 * NavDirections with no arguments.
 */
package com.galtario.volterman2.connection

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.galtario.volterman2.R

class PairingStartFragmentDirections private constructor() {
  companion object {
    fun actionPairingStartToPairing(): NavDirections =
        ActionOnlyNavDirections(R.id.actionPairingStartToPairing)
  }
}
