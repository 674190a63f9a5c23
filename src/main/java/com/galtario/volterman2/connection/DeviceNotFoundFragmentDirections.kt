/*
 * Gives the navigation action from the not-found screen back to the connecting screen as
 * NavDirections with no arguments.
 */
package com.galtario.volterman2.connection

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.galtario.volterman2.R

class DeviceNotFoundFragmentDirections private constructor() {
  companion object {
    fun actionDeviceNotFoundToConnecting(): NavDirections =
        ActionOnlyNavDirections(R.id.actionDeviceNotFoundToConnecting)
  }
}
