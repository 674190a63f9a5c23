/*
 * Drives the app end to end through AccountSteps. Each test boots, taps and types by view id or
 * visible text, and waits with until for a screen, a dialog or a backend state before asserting.
 * The tests cover start routing by login, location permission, selected device and push extras,
 * and a login that stores the access token and the push token. They also cover the field checks
 * and server answers of login, register and reset, and the first-run privacy policy. The expected
 * names, device ids and messages follow the accounts and devices the backend starts with.
 */
package com.galtario.volterman2.account

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.widget.TextView
import android.preference.PreferenceManager
import com.galtario.volterman2.R
import com.galtario.volterman2.connection.ConnectionActivity
import com.galtario.volterman2.dashboard.DashboardActivity
import com.galtario.volterman2.model.PushNotificationModel
import com.galtario.volterman2.utils.NotificationUtils
import com.galtario.volterman2.utils.NotifyWalletType
import com.galtario.volterman2.utils.VoltermanUtils
import com.galtario.volterman2.view.AuthenticationActivity
import com.galtario.volterman2.view.ManageDeviceActivity
import com.galtario.volterman2.view.SplashActivity
import com.google.firebase.iid.FirebaseInstanceId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Start and routing, log in, register, reset password, privacy policy. */
class AccountTest : AccountSteps() {

    /** The user opens the app from the launcher (or the system hands it a push), with [extras]. */
    private fun launch(vararg extras: Pair<String, String>) {
        // The intent is started from the application context, so FLAG_ACTIVITY_NEW_TASK is
        // required.
        val intent = host.app.packageManager.getLaunchIntentForPackage(host.app.packageName)!!
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Extras are plain strings, the way a push tapped while the app is in the background
        // delivers them.
        extras.forEach { intent.putExtra(it.first, it.second) }
        host.app.startActivity(intent)
        host.settle()
    }

    /**
     * The id the app stored as the selected device, or null when none is selected.
     */
    private fun selected() = VoltermanUtils.getSelectedDevice(host.app)?.id

    @Test
    fun startRoutesByAccountDeviceAndExtras() {
        boot()
        assertTrue(host.top is AuthenticationActivity)
        acceptPolicy()
        signIn()
        // Logged in without a device: the device list, once location is allowed (asked again on a no).
        shadowOf(host.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Location is revoked first, so this launch has to ask for it again.
        launch()
        until("location request") { asksPermission() }
        host.permission(false)
        // After a refusal the splash screen stays open and repeats the request instead of moving
        // on.
        assertTrue(host.top is SplashActivity)
        until("location request again") { asksPermission() }
        host.permission(true)
        until("device list") { host.top is ManageDeviceActivity }
        // A device selected: the connection screen.
        until("devices") { host.find("Travel Wallet") != null }
        // Tapping a device makes it the selection, so the next launch goes to the connection
        // screen.
        host.tap("Travel Wallet")
        launch()
        until("connection") { host.top is ConnectionActivity }
        assertEquals("d-101", selected())
        // A push for another device (extra "data"): that device is taken from the database.
        launch("data" to """{"deviceId":"d-100","folder":"14-May-2024"}""")
        // The device named in the push replaces the earlier selection before routing.
        until("push device selected") { selected() == "d-100" }
        until("connection") { host.top is ConnectionActivity }
        // A push for a device the database does not know keeps the selection.
        val connections = host.started.count { it == ConnectionActivity::class.java }
        launch("data" to """{"deviceId":"d-999"}""")
        // The connection screen was already started, so a new start is detected as one more entry
        // in host.started.
        until("connection again") { host.started.count { it == ConnectionActivity::class.java } > connections }
        assertEquals("d-100", selected())
        // The tracking notification's intent: the dashboard with tracking.
        host.app.startActivity(SplashActivity.newIntentOnTop(host.app, openTracking = true))
        // host.started is checked rather than host.top, because only a start of the dashboard is
        // asserted.
        until("dashboard") { DashboardActivity::class.java in host.started }
    }

    @Test
    fun notificationPushSelectsItsDeviceAndTravelsOn() {
        boot()
        acceptPolicy()
        signIn()
        until("devices") { host.find("My Wallet") != null }
        host.tap("My Wallet")
        // The download-images notice (posted while the app is in the background) is tapped.
        val push = PushNotificationModel("d-101", "21-April-2024")
        // Posts the notification directly. Its content intent is then sent the way a tap would
        // send it.
        NotificationUtils.notifyWalletOpen(host.app, NotifyWalletType.DownloadImages, push)
        shadowOf(host.app.getSystemService(NotificationManager::class.java)).allNotifications
            .single { it.extras.getString(Notification.EXTRA_TITLE) == text(R.string.notification_message_notify_download_images) }
            .contentIntent.send()
        until("push device selected") { selected() == "d-101" }
        // Waits for the connection screen that carries the push extra, not the one opened by the
        // earlier device tap.
        until("connection") { (host.top as? ConnectionActivity)?.intent?.hasExtra("ConnectionActivity.Push") == true }
        val connection = host.top as ConnectionActivity
        assertEquals("21-April-2024",
            connection.intent.getParcelableExtra<PushNotificationModel>("ConnectionActivity.Push")?.folder)
        // The download-images notice also tells the connection screen to start downloading.
        assertTrue(connection.intent.getBooleanExtra("ConnectionActivity.StartDownload", false))
    }

    @Test
    fun logInStoresTokenSendsPushTokenAndOpensDevices() {
        boot()
        acceptPolicy()
        signIn()
        assertNotNull(PreferenceManager.getDefaultSharedPreferences(host.app).getString("User.AccessToken", null))
        // The token the app received from Firebase. The loop waits until the backend holds it for
        // the signed-in account.
        val token = FirebaseInstanceId.getInstance().instanceId.result!!.token
        until("push token on the server") { backend.pushToken("anna@example.com") == token }

        // A lost-mode push before any device is chosen: the camera opens and does not stay loading.
        (host.service("VoltermanMessagingService") as com.google.firebase.messaging.FirebaseMessagingService)
            .onMessageReceived(com.google.firebase.messaging.RemoteMessage.Builder("standin").addData("title", "Wallet")
                .addData("message", "New photos").addData("data", """{"deviceId":"d-100","folder":"05/14/2024"}""").build())
        // The message is fed straight to the messaging service before any device is chosen, and
        // its push dialog must still appear.
        until("push dialog") { host.find(text(R.string.notification_action_view_images)) != null }
        host.tap(text(R.string.notification_action_view_images))
        until("camera") { host.top is com.galtario.volterman2.camera.CameraActivity }
        // One second lets any loading finish, so a progress bar still present afterwards would
        // mean the camera screen stayed loading.
        host.settle(1000)
        assertNull(host.find("progressBar"))
    }

    @Test
    fun logInChecksFieldsAndShowsTheServersAnswers() {
        boot()
        acceptPolicy()
        // The checks run in this order: missing e-mail, bad e-mail format, missing password, then
        // the server's answers to a wrong password, an unknown e-mail and an inactive account.
        host.tap("loginButton")
        dialog(R.string.error_email_is_required)
        host.type("emailAddressLogin", "anna@example")
        // tapAgain waits out the button's two-second lock before each retry.
        tapAgain("loginButton")
        dialog(R.string.error_auth_email_not_valid)
        host.type("emailAddressLogin", "anna@example.com")
        tapAgain("loginButton")
        dialog(R.string.error_auth_password_is_required)
        host.type("passwordLogin", "secret")
        tapAgain("loginButton")
        // This password differs from the one signIn uses for this account, so the login is
        // refused.
        dialog(R.string.error_current_password_is_wrong)
        host.type("emailAddressLogin", "nobody@example.com")
        tapAgain("loginButton")
        // error_email_not_exist is the message of ResourceNotFoundException, which handleErrors
        // returns for any HTTP 404.
        dialog(R.string.error_email_not_exist)
        host.type("emailAddressLogin", "ben@example.com")
        host.type("passwordLogin", "secret34")
        tapAgain("loginButton")
        dialog(R.string.error_account_inactive)
        assertTrue(host.top is AuthenticationActivity)
        // No failed attempt leaves an access token behind.
        assertNull(PreferenceManager.getDefaultSharedPreferences(host.app).getString("User.AccessToken", null))
        // After the errors the button works again.
        host.settle(2000)
        // signIn taps at once, and this works only because the settle above has waited out the
        // button's two-second window.
        signIn()
    }

    @Test
    fun registerThenActivateAndLogIn() {
        boot()
        acceptPolicy()
        host.tap("buttonRegister")
        host.type("fullNameRegister", "Cora Dunn")
        host.type("emailRegister", "cora@example.com")
        host.type("passwordRegister", "secret56")
        host.type("repeatPasswordRegister", "secret56")
        host.tap("registerButton")
        // Registration does not sign the user in. The screen shows the registered address and an
        // open-mail button instead.
        until("registered") { host.find("textViewEmail") != null }
        assertEquals("cora@example.com", (host.find("textViewEmail") as TextView).text.toString())
        host.tap("openEmailButton")
        // Open-mail leaves the app with an intent whose only category is CATEGORY_APP_EMAIL.
        assertEquals(Intent.CATEGORY_APP_EMAIL, host.outside.last().second.categories.single())
        assertTrue(host.find("logInView")!!.isShown)
        // Back on the login view, the register form has been cleared.
        assertEquals("", host.top!!.findViewById<TextView>(R.id.emailRegister).text.toString())
        assertFalse(backend.account("cora@example.com")!!.active)
        // The new account stays inactive until the backend activates it, and only then does login
        // succeed.
        backend.activate("cora@example.com")
        signIn("cora@example.com", "secret56")
    }

    @Test
    fun registerChecksFields() {
        boot()
        acceptPolicy()
        host.tap("buttonRegister")
        // Fills all four fields every time, so nothing carries over from one attempt to the next.
        fun attempt(name: String, email: String, password: String, repeat: String, message: Int) {
            host.type("fullNameRegister", name)
            host.type("emailRegister", email)
            host.type("passwordRegister", password)
            host.type("repeatPasswordRegister", repeat)
            tapAgain("registerButton")
            dialog(message)
        }
        // Five-character passwords fail the length check and six-character ones pass it, both for
        // the password and for its repeat, so the minimum length is six.
        attempt("Cora", "", "secret56", "secret56", R.string.error_email_is_required)
        attempt("", "cora@example.com", "secret56", "secret56", R.string.error_auth_full_name_is_required)
        attempt("Cora", "cora@", "secret56", "secret56", R.string.error_auth_email_not_valid)
        attempt("Cora", "cora@example.com", "12345", "12345", R.string.error_auth_password_length)
        attempt("Cora", "cora@example.com", "123456", "", R.string.error_auth_repeat_password_is_required)
        attempt("Cora", "cora@example.com", "123456", "12345", R.string.error_auth_repeat_password_length)
        attempt("Cora", "cora@example.com", "123456", "1234567", R.string.error_auth_password_must_be_equal)
        // An e-mail that has an account: the server refuses.
        attempt("Anna", "anna@example.com", "123456", "123456", R.string.error_unknown_error)
        // None of the refused attempts created the new account.
        assertNull(backend.account("cora@example.com"))
    }

    @Test
    fun resetPasswordAndItsMistakes() {
        boot()
        acceptPolicy()
        host.tap("buttonForgotPassword")
        host.tap("sendButton")
        dialog(R.string.error_email_is_required)
        host.type("emailAddress", "anna")
        tapAgain("sendButton")
        dialog(R.string.error_auth_email_not_valid)
        host.type("emailAddress", "nobody@example.com")
        tapAgain("sendButton")
        // Reset for an unknown e-mail shows the same message as login does.
        dialog(R.string.error_email_not_exist)
        host.type("emailAddress", "ben@example.com")
        tapAgain("sendButton")
        dialog(R.string.dialog_content_password_reseted)
        // The backend records only the one accepted reset.
        assertEquals(listOf("ben@example.com"), backend.resetRequests())
        until("log in") { host.find("loginButton") != null }
    }

    @Test
    fun resetWithoutInternetSaysSo() {
        boot()
        acceptPolicy()
        host.tap("buttonForgotPassword")
        // Stopping the backend before the send makes the request fail for lack of a connection.
        backend.shutdown()
        host.type("emailAddress", "anna@example.com")
        host.tap("sendButton")
        dialog(R.string.error_no_internet)
        // The progress bar is gone once the error dialog has been closed.
        assertNull(host.find("progressBar"))
    }

    @Test
    fun privacyPolicyOnFirstRunOnly() {
        boot()
        // Accept stays disabled until the box is ticked, and unticking it disables Accept again.
        assertFalse(host.find("acceptButton")!!.isEnabled)
        host.tap("checkBox")
        assertTrue(host.find("acceptButton")!!.isEnabled)
        host.tap("checkBox")
        assertFalse(host.find("acceptButton")!!.isEnabled)
        acceptPolicy()
        assertNull(host.find("privacyWebView"))
        // Acceptance is stored, so the next launch skips the policy.
        assertTrue(VoltermanUtils.isPrivacyPolicyAccepted(host.app))
        launch()
        // A second start of AuthenticationActivity with no policy view shows that the stored
        // acceptance was used.
        until("log in") { host.started.count { it == AuthenticationActivity::class.java } == 2 }
        assertNull(host.find("privacyWebView"))
    }
}
