/*
 * Pages the force-upgrade view model emits; the activity navigates or finishes on each.
 */
package com.galtario.volterman2.forceUpgrade

enum class ForceUpgradePage {
    None,
    CheckCharge,
    BatteryOK,
    Download,
    Install,
    ManageDevice,
    Connect,
    Cancel
}
