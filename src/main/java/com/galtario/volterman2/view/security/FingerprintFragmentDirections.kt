/*
 * Builds the argument-less navigation action from the fingerprint screen to the PIN-code screen.
 */
package com.galtario.volterman2.view.security

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.galtario.volterman2.R

class FingerprintFragmentDirections private constructor() {
  companion object {
    fun actionFingerprintToPinCode(): NavDirections =
        ActionOnlyNavDirections(R.id.actionFingerprintToPinCode)
  }
}
