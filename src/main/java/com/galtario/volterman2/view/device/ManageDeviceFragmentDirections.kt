/*
 * Wraps the actionToDeviceCoordinator id in an argument-free NavDirections, for moving from the
 * device management screen to the coordinator screen.
 */
package com.galtario.volterman2.view.device

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

import com.galtario.volterman2.R

class ManageDeviceFragmentDirections private constructor() {
  companion object {
    fun actionToDeviceCoordinator(): NavDirections = ActionOnlyNavDirections(R.id.actionToDeviceCoordinator)
  }
}
