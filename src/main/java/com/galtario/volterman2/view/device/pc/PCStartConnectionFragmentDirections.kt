/*
 * Gives PCStartConnectionFragment the argument-free actionToPCDevices navigation action to
 * navigate with.
 */
package com.galtario.volterman2.view.device.pc

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.galtario.volterman2.R

class PCStartConnectionFragmentDirections private constructor() {
  companion object {
    fun actionToPCDevices(): NavDirections = ActionOnlyNavDirections(R.id.actionToPCDevices)
  }
}
