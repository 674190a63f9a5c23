/*
 * String keys held in an interface's companion object, so code reads them as
 * Preferences.ACCESS_TOKEN without implementing the interface. Each key is distinct and grouped by
 * a dotted prefix.
 */
package com.galtario.volterman2.utils

interface Preferences {

    companion object {
        const val SELECTED_DEVICE_UUID = "DeviceModel.UUID"
        const val ACCESS_TOKEN = "User.AccessToken"
        // Hints
        const val TRACKING_HINTS_STATE = "Tracking.Hints.State"
        const val WIFI_HOTSPOT_HINTS_STATE = "Hotspot.Hints.State"
        const val DASHBOARD_HINTS_STATE = "Dashboard.Hints.State"
        const val DASHBOARD_PC_HINTS_STATE = "Dashboard.PC.Hints.State"
        const val DASHBOARD_WALLET_HINTS_STATE = "Dashboard.Wallet.Hints.State"
        /**
         * The hint keys end above this line; this key and the ones after it hold other state, not
         * hint flags.
         */
        const val MAP_LAST_POSITION = "GoogleMap.LastPosition"
        const val FIREBASE_TOKEN = "Google.Firebase.Token"
        const val CHARGER_DIALOG_STATE = "Charger.Dialog.State"
        const val CURRENT_CURRENCY = "App.Currency"
        const val DISTANCE_MEASUREMENT = "App.DistanceMeasurement"
        const val SECURITY_MODE_TYPE = "Settings.Security.Mode.Type"
        const val SECURITY_MODE_PIN_CODE = "Settings.Security.Mode.Pin.Code"
        const val NOTIFICATIONS = "Settings.Notifications"
        const val PRIVACY_POLICY_ACCEPT_STATE = "Privacy.Policy.Accept.State"
        const val APP_MODE = "Settings.App.Mode"
        const val SECURITY_MODE_SWITCH_STATE = "Security.Mode.Switch.State"
    }
}
