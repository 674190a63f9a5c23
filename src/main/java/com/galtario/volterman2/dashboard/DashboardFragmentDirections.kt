/*
 * Navigation directions from the dashboard screen: each factory wraps one action id in an
 * ActionOnlyNavDirections, which carries no arguments, for use with a NavController.
 */
package com.galtario.volterman2.dashboard

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

import com.galtario.volterman2.R

/**
 * Private constructor; callers use only the companion's factory methods.
 */
class DashboardFragmentDirections private constructor() {
    companion object {
        fun actionDashboardToHistoryLog(): NavDirections =
            ActionOnlyNavDirections(R.id.actionDashboardToHistoryLog)

        fun actionDashboardToFirmwareUpdate(): NavDirections =
            ActionOnlyNavDirections(R.id.actionDashboardToFirmwareUpdate)

        fun actionDashboardToContactUs(): NavDirections = ActionOnlyNavDirections(R.id.actionDashboardToContactUs)

        fun actionDashboardToSecurity(): NavDirections = ActionOnlyNavDirections(R.id.actionDashboardToSecurity)

        fun actionDashboardToHotspot(): NavDirections = ActionOnlyNavDirections(R.id.actionDashboardToHotspot)
    }
}
