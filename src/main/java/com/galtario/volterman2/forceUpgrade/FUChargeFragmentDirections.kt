/*
 * Builds the navigation action from the charge step back to the start, with no arguments. The
 * private constructor leaves only the companion factory.
 */
package com.galtario.volterman2.forceUpgrade

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.galtario.volterman2.R

class FUChargeFragmentDirections private constructor() {
  companion object {
    fun actionChargerToStart(): NavDirections = ActionOnlyNavDirections(R.id.actionChargerToStart)
  }
}
