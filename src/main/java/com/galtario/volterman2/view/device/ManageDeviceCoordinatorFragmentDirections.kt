/*
 * Provides the two argument-free navigation actions out of the device coordinator screen. Each one
 * wraps a single action id, leading to the device QR start flow and to the PC connection start
 * flow.
 */
package com.galtario.volterman2.view.device

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

import com.galtario.volterman2.R

class ManageDeviceCoordinatorFragmentDirections private constructor() {
  companion object {
    fun actionManageDeviceCoordinatorFragmentToNavDeviceQrStart(): NavDirections =
        ActionOnlyNavDirections(R.id.action_manageDeviceCoordinatorFragment_to_nav_device_qr_start)

    fun actionToPCConnectionStart(): NavDirections = ActionOnlyNavDirections(R.id.actionToPCConnectionStart)
  }
}
