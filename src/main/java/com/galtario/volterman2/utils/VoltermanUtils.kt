/*
 * Companion-object helpers that keep app state in the default SharedPreferences under fixed string
 * keys, including the login token, selected device, security and privacy settings, hint flags,
 * currency, distance unit, theme and last map position. Object values are written as Gson JSON
 * strings and decoded on read, and a default is returned when a key is absent. Logout asks the
 * private service to unregister push notifications and, on success or error alike, wipes session
 * keys through cleanData and then reports true to the callback. Small helpers also format byte
 * sizes, turn an int into an IPv4 string and open the notification settings screen.
 */
package com.galtario.volterman2.utils

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Build
import android.preference.PreferenceManager

import androidx.fragment.app.FragmentActivity

import com.google.gson.Gson
import com.galtario.volterman2.model.CurrencyModel
import com.galtario.volterman2.model.DeviceModel
import com.galtario.volterman2.model.DistanceFeet
import com.galtario.volterman2.model.DistanceModel
import com.galtario.volterman2.model.PositionModel
import com.galtario.volterman2.model.USDollar
import com.galtario.volterman2.services.VoltermanPrivateService

import io.reactivex.disposables.Disposable

import java.net.InetAddress
import java.nio.ByteBuffer
import java.text.DecimalFormat

import kotlin.math.pow

abstract class VoltermanUtils {
    companion object {
        /**
         * Login state depends only on the access token being present; cleanData removes that
         * token, so this returns false after logout.
         */
        fun isUserLoggedIn(context: Context) = getAccessToken(context) != null

        /**
         * Reads the same key as getSelectedDevice, which holds the whole device as JSON rather
         * than just a UUID.
         */
        fun isDeviceSelected(context: Context) =
            PreferenceManager.getDefaultSharedPreferences(context)
                .getString("DeviceModel.UUID", null) != null

        fun getAccessToken(context: Context) =
            PreferenceManager.getDefaultSharedPreferences(context)
                .getString("User.AccessToken", null)

        /**
         * Returns null when nothing is stored; otherwise it decodes the JSON written by
         * setSelectedDevice.
         */
        fun getSelectedDevice(context: Context): DeviceModel? {
            val selectedDevice = PreferenceManager.getDefaultSharedPreferences(context).getString(
                "DeviceModel.UUID", null
            )
            return if (selectedDevice != null) Gson().fromJson(selectedDevice, DeviceModel::class.java) else null
        }

        fun setFirebaseToken(context: Context, token: String) {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("Google.Firebase.Token", token).apply()
        }

        fun removeFirebaseToken(context: Context) {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                .remove("Google.Firebase.Token").apply()
        }

        fun setPrivacyPolicyAcceptState(context: Context, isAccepted: Boolean) {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("Privacy.Policy.Accept.State", isAccepted).apply()
        }

        /**
         * Defaults to false, so the policy counts as unaccepted until
         * setPrivacyPolicyAcceptState(true) runs; cleanData does not clear it.
         */
        fun isPrivacyPolicyAccepted(context: Context) =
            PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("Privacy.Policy.Accept.State", false)

        fun setSecurityModeSwitchState(context: Context, isChecked: Boolean) {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("Security.Mode.Switch.State", isChecked).apply()
        }

        fun getSecurityModeSwitchState(context: Context) =
            PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("Security.Mode.Switch.State", false)

        fun setSecurityModeType(mode: Int, context: Context) {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("Settings.Security.Mode.Type", mode).apply()
        }

        /**
         * Returns 0 when no mode has been stored, including after cleanData removes the key.
         */
        fun getSecurityModeType(context: Context) =
            PreferenceManager.getDefaultSharedPreferences(context).getInt("Settings.Security.Mode.Type", 0)

        fun setSecurityModePinCode(pin: String, context: Context) {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("Settings.Security.Mode.Pin.Code", pin).apply()
        }

        /**
         * Returns an empty string, not null, when no pin is stored.
         */
        fun getSecurityModePinCode(context: Context) =
            PreferenceManager.getDefaultSharedPreferences(context).getString("Settings.Security.Mode.Pin.Code", "")

        fun removeSecurityPinCode(context: Context) {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                .remove("Settings.Security.Mode.Pin.Code").apply()
        }

        /**
         * Defaults to true, so the dialog shows until setChargerDialogValue(false) is stored.
         */
        fun isShowChargerDialog(context: Context) =
            PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                "Charger.Dialog.State", true
            )

        fun setChargerDialogValue(isChecked: Boolean, context: Context) {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("Charger.Dialog.State", isChecked).apply()
        }

        /**
         * Passing true marks the wallet hints as skipped, which isDashboardWalletHintsSkipped
         * reads back.
         */
        fun setDashboardWalletHintsState(isSkipped: Boolean, context: Context) {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("Dashboard.Wallet.Hints.State", isSkipped).apply()
        }

        fun setDashboardHintsState(isSkipped: Boolean, context: Context) {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("Dashboard.Hints.State", isSkipped).apply()
        }

        fun isDashboardHintsSkipped(context: Context) =
            PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("Dashboard.Hints.State", false)

        fun isDashboardWalletHintsSkipped(context: Context) =
            PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("Dashboard.Wallet.Hints.State", false)

        fun setDashboardPCHintsState(isSkipped: Boolean, context: Context) {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("Dashboard.PC.Hints.State", isSkipped).apply()
        }

        fun setWiFiHotspotHintsState(isSkipped: Boolean, context: Context) {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("Hotspot.Hints.State", isSkipped).apply()
        }

        fun isWiFiHotspotHintsSkipped(context: Context) =
            PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("Hotspot.Hints.State", false)

        fun setTrackingHintsState(isSkipped: Boolean, context: Context) {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("Tracking.Hints.State", isSkipped).apply()
        }

        fun isTrackingHintsSkipped(context: Context) =
            PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("Tracking.Hints.State", false)

        /**
         * Unregisters push notifications, then clears local session data whatever the server
         * result, so the user is always logged out locally.
         */
        fun logout(context: Context, application: Application, loggedOut: (Boolean) -> Unit) {

            // Declared before assignment so both lambdas can capture it; if the stream finishes
            // during subscribe, it is still null there and the safe call skips dispose.
            var disposable: Disposable? = null
            disposable = VoltermanPrivateService(application).unregisterPushNotifications()
                .subscribe({
                    // The success and error handlers do the same cleanup, so a failed unregister
                    // call still ends the session.
                    cleanData(context)
                    loggedOut(true)
                    disposable?.dispose()
                }, {
                    cleanData(context)
                    loggedOut(true)
                    disposable?.dispose()
                })
        }

        /**
         * Same flow as logout, but the success path disposes only when not already disposed, and
         * the error path does not dispose.
         */
        fun logOutWithoutDialog(
            context: Context,
            application: Application,
            loggedOut: (Boolean) -> Unit
        ) {
            var disposable: Disposable? = null
            disposable = VoltermanPrivateService(application).unregisterPushNotifications()
                .subscribe({
                    cleanData(context)
                    loggedOut(true)
                    if (disposable?.isDisposed == false)
                        disposable?.dispose()
                }, {
                    cleanData(context)
                    loggedOut(true)
                })
        }

        /**
         * Clears the session, device, map and security keys, but keeps currency, theme, privacy
         * acceptance, hint flags and the charger dialog flag.
         */
        fun cleanData(context: Context) {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                .remove("DeviceModel.UUID")
                .remove("User.AccessToken")
                .remove("GoogleMap.LastPosition")
                .remove("Google.Firebase.Token")
                .remove("Settings.Security.Mode.Pin.Code")
                .remove("Security.Mode.Switch.State")
                .remove("Settings.Security.Mode.Type")
                .apply()
        }

        /**
         * A null device removes the key, which makes isDeviceSelected return false.
         */
        fun setSelectedDevice(device: DeviceModel?, context: Context) {
            PreferenceManager.getDefaultSharedPreferences(context).let {
                if (device == null)
                    it.edit().remove("DeviceModel.UUID").apply()
                else it.edit().putString("DeviceModel.UUID", Gson().toJson(device)).apply()
            }
        }

        /**
         * Falls back to USDollar when no currency has been saved; otherwise it decodes the stored
         * JSON as CurrencyModel.
         */
        fun getCurrentCurrency(context: Context): CurrencyModel {
            val currency =
                PreferenceManager.getDefaultSharedPreferences(context).getString("App.Currency", null)
            return if (currency == null) {
                USDollar()
            } else Gson().fromJson(currency, CurrencyModel::class.java)
        }

        fun setCurrentCurrency(currency: CurrencyModel?, context: Context) {
            PreferenceManager.getDefaultSharedPreferences(context).let {
                if (currency == null)
                    it.edit().remove("App.Currency").apply()
                else it.edit().putString("App.Currency", Gson().toJson(currency)).apply()
            }
        }

        /**
         * No setter for this key appears here; when the key is absent the result defaults to
         * DistanceFeet.
         */
        fun getCurrentDistanceMeasurement(context: Context): DistanceModel {
            val distanceMeasurement = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("App.DistanceMeasurement", null)
            return if (distanceMeasurement == null) DistanceFeet() else Gson().fromJson(
                distanceMeasurement,
                DistanceModel::class.java
            )
        }

        fun setAppMode(appMode: AppTheme?, context: Context) {
            PreferenceManager.getDefaultSharedPreferences(context).let {
                if (appMode == null) it.edit().remove("Settings.App.Mode").apply()
                else it.edit().putString("Settings.App.Mode", Gson().toJson(appMode)).apply()
            }
        }

        fun getAppMode(context: Context): AppTheme {
            val appMode =
                PreferenceManager.getDefaultSharedPreferences(context).getString("Settings.App.Mode", null)
            // An unset mode means Dark.
            return if (appMode == null) AppTheme.Dark
            else Gson().fromJson(appMode, AppTheme::class.java)
        }

        /**
         * A null position removes the key, and cleanData also removes it on logout.
         */
        fun setMapLastPosition(position: PositionModel?, context: Context) {
            PreferenceManager.getDefaultSharedPreferences(context).let {
                if (position == null) it.edit().remove("GoogleMap.LastPosition").apply()
                else it.edit().putString("GoogleMap.LastPosition", Gson().toJson(position)).apply()
            }
        }

        fun getMapLastPosition(context: Context): PositionModel? {
            val lastPosition = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("GoogleMap.LastPosition", null)
            return if (lastPosition != null) Gson().fromJson(
                lastPosition,
                PositionModel::class.java
            ) else null
        }

        /**
         * Example: 1536 gives log ratio 1.058, so digitGroups is 1 and 1536/1024 formats as "1.5
         * KB"; 1023 gives "1,023 B", and zero or negative sizes give "".
         */
        fun formatFileSize(size: Int): String { // in bytes
            if (size <= 0) return ""
            val units = arrayOf("B", "KB", "MB", "GB")
            // The integer part of log base 1024 picks the unit; Int.MAX_VALUE gives about 3.1, so
            // the index never goes past "GB".
            val digitGroups = (Math.log10(size.toDouble()) / Math.log10(1024.0)).toInt()
            return DecimalFormat("#,##0.#").format(size / 1024.0.pow(digitGroups.toDouble())) + " " + units[digitGroups]
        }


        fun openAppNotificationSettings(activity: FragmentActivity) {
            // API 26 and later take the package through the platform's APP_PACKAGE extra.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                //for Android 8 and later
                val intent = Intent()
                intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
                intent.putExtra("android.provider.extra.APP_PACKAGE", activity.packageName)
                activity.startActivity(intent)
            } else {
                //for Android versions before 8
                val intent =
                    Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS")
                // This replaces the action passed to the constructor, so the intent opens the app
                // notification settings using the "app_package" and "app_uid" extras.
                intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
                intent.putExtra("app_package", activity.packageName)
                intent.putExtra("app_uid", activity.applicationInfo.uid)
                activity.startActivity(intent)
            }
        }

        /**
         * Takes an int whose lowest byte is the first octet: ByteBuffer writes big-endian and the
         * reverse flips the order, so 0x0100A8C0 becomes 192.168.0.1.
         */
        fun intToIp(address: Int): String {
            val byteAddress: ByteArray = ByteBuffer.allocate(4).putInt(address).array()
            byteAddress.reverse()
            // A four-byte array yields an IPv4 address without any DNS lookup.
            val inetAddress: InetAddress = InetAddress.getByAddress(byteAddress)
            return inetAddress.getHostAddress()
        }

        /**
         * True on Android 8.0 (API 26) and later.
         */
        val isOreoAndNewer: Boolean
            get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
    }
}
