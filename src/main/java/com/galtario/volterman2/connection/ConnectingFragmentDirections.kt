/*
 * Creates navigation actions from the connecting screen, each pointing at a fixed navigation
 * action id for the device-not-found page or the pairing-start page.
 */
package com.galtario.volterman2.connection

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.galtario.volterman2.R

class ConnectingFragmentDirections private constructor() {
    companion object {
        fun actionConnectingToDeviceNotFound(): NavDirections =
            ActionOnlyNavDirections(R.id.actionConnectingToDeviceNotFound)

        fun actionConnectingToPairingStart(): NavDirections =
            ActionOnlyNavDirections(R.id.actionConnectingToPairingStart)
    }
}
