/*
 * Wraps the actionToManageDevice id in an argument-free NavDirections, used by both of
 * DeviceNameFragment's dialogs to return to device management.
 */
package com.galtario.volterman2.view.device

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

import com.galtario.volterman2.R

class DeviceNameFragmentDirections private constructor() {
  companion object {
    fun actionToManageDevice(): NavDirections = ActionOnlyNavDirections(R.id.actionToManageDevice)
  }
}
