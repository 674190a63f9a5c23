/*
 * Drives the app under Robolectric through the inherited host and backend, with a simulated
 * Wallet, to check the dashboard's settings drawer, its pages and dialogs, the PIN unlock screen,
 * push messages and notifications. Each test starts with openDashboard, which creates the wallet,
 * logs in and connects; only after that may it use settings, page or the notification helpers.
 * waitFor polls a condition between host settles and returns false on timeout, so callers wrap it
 * in assertTrue wherever the step must succeed. The wallet field and the tapped map are the state
 * the helpers share: the wallet is closed after each test, and the map spaces out repeated taps of
 * the same drawer row.
 */
package com.galtario.volterman2.settings

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.galtario.volterman2.DialogActivity
import com.galtario.volterman2.R
import com.galtario.volterman2.VoltermanApplication
import com.galtario.volterman2.camera.CameraActivity
import com.galtario.volterman2.dashboard.DashboardActivity
import com.galtario.volterman2.model.PushNotificationModel
import com.galtario.volterman2.tracking.TrackingActivity
import com.galtario.volterman2.utils.AppTheme
import com.galtario.volterman2.utils.NotificationUtils
import com.galtario.volterman2.utils.VoltermanUtils
import com.galtario.volterman2.view.AlarmRingingActivity
import com.galtario.volterman2.view.AuthenticationActivity
import com.galtario.volterman2.view.MainSecurityActivity
import com.galtario.volterman2.view.ManageDeviceActivity
import com.galtario.volterman2.view.SplashActivity
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.AppTest
import standin.Wallet

/** From the launcher: the settings drawer of the dashboard, its pages, the unlock screen,
 *  push messages and notifications. A tall screen lays out every settings row. */
@Config(qualifiers = "h1000dp")
class SettingsTest : AppTest() {
    /**
     * Set only in openDashboard. closeWallet checks isInitialized, so a test that fails before the
     * wallet exists gets no second error from the teardown.
     */
    private lateinit var wallet: Wallet

    @After
    fun closeWallet() {
        if (::wallet.isInitialized) wallet.close()
    }

    /**
     * Checks done before each settle, so a condition that is already true returns at once without
     * settling. The deadline is wall-clock time: the default 20000 gives up once 20 s of real time
     * have passed, whatever the host's own clock did. It returns false rather than failing and
     * leaves the caller to decide.
     */
    private fun waitFor(ms: Long = 20000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (!done()) {
            if (System.currentTimeMillis() > end) return false
            host.settle(200)
        }
        return true
    }

    private fun str(id: Int) = host.app.getString(id)
    /**
     * Null when no view has that key or the view is not a TextView, so a comparison with it fails
     * instead of throwing.
     */
    private fun text(key: String) = (host.find(key) as? TextView)?.text?.toString()
    /**
     * A substring search in host.screen()'s text, so it also matches text inside a longer label.
     */
    private fun shows(text: String) = host.screen().contains(text)

    /** Logs in as Anna and connects to "My Wallet": the dashboard. */
    private fun openDashboard() {
        // The wallet is built and installed before boot(), and the instance install() returns is
        // the one closeWallet closes.
        wallet = Wallet(RuntimeEnvironment.getApplication(), "5A:1D:0C:3E:7B:42",
            "5a1d0c3e-7b42-4f0e-9c61-2d8e4b7a9f10", code = 31, version = "3.1").install()
        boot()
        host.tap("checkBox")
        host.tap("acceptButton")
        host.type("emailAddressLogin", "anna@example.com")
        host.type("passwordLogin", "secret12")
        host.tap("loginButton")
        // The result is not asserted. If no permission request shows within 20 s, the login goes
        // on anyway and permission(true) is still called.
        waitFor { shows("permission request") }
        host.permission(true)
        // The wallet list must show the "My Wallet" entry before it can be tapped.
        assertTrue(waitFor { host.find("My Wallet") != null })
        host.tap("My Wallet")
        // The first visit shows the dashboard's hints over it: the user skips them.
        assertTrue(waitFor { host.find("walletSkipButton") != null })
        host.tap("walletSkipButton")
        // A scan that misses the wallet is tried again 10 s later.
        assertTrue(waitFor(40000) { host.top is DashboardActivity && host.find("Connected") != null })
    }

    /**
     * Maps a row's text to the wall-clock time in ms of its last tap. JUnit builds a new test
     * instance for each test method, so the map starts empty in every test.
     */
    private val tapped = mutableMapOf<String, Long>()

    /** Opens the settings drawer and taps one of its rows. A row takes one tap in 2 s (of the
     *  clock, not the looper's): the user waits that long before tapping it again. */
    private fun settings(row: String) {
        // Waits out the rest of the 2 s plus 100 ms. A row tapped 500 ms ago settles 2100 - 500 =
        // 1600 ms more. A row never tapped has no entry and is tapped at once.
        tapped[row]?.let { host.settle(it + 2100 - System.currentTimeMillis()) }
        host.tap("settingsIconView")
        assertTrue(waitFor { host.find(row) != null })
        host.tap(row)
        // Stamped after the tap, so the wait counts from the tap itself and not from opening the
        // drawer.
        tapped[row] = System.currentTimeMillis()
    }

    /** A row that opens a page of the dashboard: the drawer closes behind it. */
    private fun page(row: String) {
        settings(row)
        // Returns only once the dashboard's DrawerLayout reports its start drawer closed. host.top
        // must be an activity with that layout, or the call throws.
        assertTrue(waitFor { !host.top!!.findViewById<DrawerLayout>(R.id.dashboardDrawerLayout).isDrawerOpen(GravityCompat.START) })
    }

    /**
     * Taps one digit button per character: "1234" taps buttonNumber1, buttonNumber2, buttonNumber3
     * and buttonNumber4 in that order.
     */
    private fun pin(digits: String) = digits.forEach { host.tap("buttonNumber$it") }

    /**
     * Reads the notification posted under that id from Robolectric's shadow of the
     * NotificationManager; null when none is posted or it was cancelled.
     */
    private fun notification(id: Int): Notification? =
        shadowOf(host.app.getSystemService(NotificationManager::class.java)).getNotification(id)

    /**
     * The intent the notification's content PendingIntent was built with, read from its shadow
     * without sending it.
     */
    private fun opened(n: Notification): Intent = shadowOf(n.contentIntent).savedIntent

    /**
     * Taps each settings row from the dashboard and checks that it opens its page, activity,
     * system screen or dialog. Log-out comes last because it ends the session.
     */
    @Test
    fun settingsRowsOpenTheirScreens() {
        openDashboard()
        page(str(R.string.settings_item_history))
        assertEquals(R.id.nav_history_log, currentDestination())
        host.back()
        // After the history page, back returns the navigation graph to the dashboard destination.
        assertEquals(R.id.nav_dashboard, currentDestination())

        // Manage devices opens the device list from the settings: no log-out there.
        settings(str(R.string.settings_item_manage_devices))
        assertTrue(host.top is ManageDeviceActivity)
        assertTrue(waitFor { host.find("Travel Wallet") != null })
        assertFalse(shadowOf(host.top!!).optionsMenu.findItem(R.id.menu_item_logout).isVisible)
        host.back()
        assertTrue(host.top is DashboardActivity)

        settings(str(R.string.settings_item_notifications))
        // host.outside records intents that leave the app as pairs; the second element of the last
        // pair is the intent the notifications row sent.
        val system = host.outside.last().second
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", system.action)
        // The system settings screen learns which app's notification settings to show from the
        // package name extra.
        assertEquals(host.app.packageName, system.getStringExtra("android.provider.extra.APP_PACKAGE"))

        settings(str(R.string.settings_item_faq))
        assertTrue(host.find("FAQWebView") != null)
        // Both web pages open in a dialog, which is closed through its close button before the
        // next row is tapped.
        host.tap(str(R.string.dialog_button_close))
        settings(str(R.string.settings_item_privacy_policy))
        assertTrue(host.find("privacyWebView") != null)
        host.tap(str(R.string.dialog_button_close))

        // Log out asks first; "No" keeps the session.
        settings(str(R.string.settings_item_logout))
        host.tap(str(R.string.dialog_button_no))
        assertTrue(VoltermanUtils.isUserLoggedIn(host.app))
        // Declining also keeps the backend's push token. After "Yes", the token is gone from the
        // backend as well as the local session.
        assertTrue(backend.pushToken("anna@example.com") != null)
        settings(str(R.string.settings_item_logout))
        host.tap(str(R.string.dialog_button_yes))
        assertTrue(waitFor { host.top is AuthenticationActivity })
        assertFalse(VoltermanUtils.isUserLoggedIn(host.app))
        assertNull(backend.pushToken("anna@example.com"))
    }

    /**
     * Finds the NavHostFragment in the dashboard's nav container and returns the id of its current
     * destination. It throws if the top activity is not a DashboardActivity or the fragment is
     * missing.
     */
    private fun currentDestination() =
        (host.top as DashboardActivity).supportFragmentManager.findFragmentById(R.id.dashboard_nav_fragment)!!
            .let { androidx.navigation.fragment.NavHostFragment.findNavController(it).currentDestination?.id }

    /**
     * Checks that a currency choice is saved only on OK, and that choosing the app mode restarts
     * the app only when the mode actually changes.
     */
    @Test
    fun currencyAndModeAreChosenFromTheirLists() {
        openDashboard()
        settings(str(R.string.settings_item_currency))
        // Picking EUR and then cancelling leaves the stored currency at USD, the value it had
        // before.
        host.tap(str(R.string.currency_eur))
        host.tap(str(R.string.dialog_button_cancel))
        assertEquals(R.string.currency_usd, VoltermanUtils.getCurrentCurrency(host.app).name)
        settings(str(R.string.settings_item_currency))
        host.tap(str(R.string.currency_gbp))
        host.tap(str(R.string.dialog_button_ok))
        assertEquals(R.string.currency_gbp, VoltermanUtils.getCurrentCurrency(host.app).name)
        // Opens the drawer again without settings() just to read the currency row's right-hand
        // text; back then closes the drawer.
        host.tap("settingsIconView")
        assertTrue(shows("#rightTextView \"${str(R.string.currency_gbp)}\""))
        host.back()

        // The same mode again changes nothing; the other one restarts the app in it.
        val dashboard = host.top
        settings(str(R.string.settings_item_mode))
        host.tap("Dark")
        host.tap(str(R.string.dialog_button_ok))
        // Same instance: choosing Dark again, the mode already in effect, neither finished nor
        // replaced the dashboard.
        assertTrue(host.top === dashboard)
        settings(str(R.string.settings_item_mode))
        host.tap("Light")
        host.tap(str(R.string.dialog_button_ok))
        // The restart shows up as a new DashboardActivity instance whose bottomIcon has been laid
        // out.
        assertTrue(waitFor { host.top is DashboardActivity && host.top !== dashboard && host.find("bottomIcon") != null })
        assertEquals(AppTheme.Light, VoltermanUtils.getAppMode(host.app))
        // started lists launched activity classes in order. Taking the part from the first
        // DashboardActivity onward shows that SplashActivity was started again after the
        // dashboard.
        assertTrue(SplashActivity::class.java in host.started.drop(host.started.indexOf(DashboardActivity::class.java)))
        // The light theme's code of the dashboard ran.
        assertEquals(PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP),
            (host.find("bottomIcon") as ImageView).colorFilter)
    }

    /**
     * Checks the change-password dialog's local field checks, which set errors on the fields and
     * send nothing. Then it checks the server's answers: wrong password, no connection and
     * success.
     */
    @Test
    fun changePasswordChecksTheFieldsThenTheServer() {
        openDashboard()
        settings(str(R.string.settings_item_change_password))
        host.tap(str(R.string.dialog_button_save))
        // With every field empty, the current-password field is the one that gets the error.
        assertEquals(str(R.string.error_current_password_is_required),
            (host.find("editTextCurrentPassword") as TextView).error?.toString())
        host.type("editTextCurrentPassword", "secret12")
        host.type("editTextNewPassword", "newpass34")
        host.type("editTextRepeatPassword", "newpass43")
        host.tap(str(R.string.dialog_button_save))
        assertEquals(str(R.string.error_auth_password_must_be_equal),
            (host.find("editTextRepeatPassword") as TextView).error?.toString())
        // A local check failed before any request, so the server still holds the old password.
        assertEquals("secret12", backend.account("anna@example.com")!!.password)

        // The server refuses a wrong current password; the dialog has closed by then.
        host.type("editTextCurrentPassword", "wrong123")
        // The dialog stayed open with its text, so only the current and repeat fields are retyped.
        host.type("editTextRepeatPassword", "newpass34")
        host.tap(str(R.string.dialog_button_save))
        assertTrue(waitFor { shows(str(R.string.error_current_password_is_wrong)) })
        host.tap(str(R.string.dialog_button_ok))
        assertEquals("secret12", backend.account("anna@example.com")!!.password)

        // Without internet the app says so.
        settings(str(R.string.settings_item_change_password))
        host.type("editTextCurrentPassword", "secret12")
        host.type("editTextNewPassword", "newpass34")
        host.type("editTextRepeatPassword", "newpass34")
        // Points the http.proxyPort system property at port 1, so the save cannot reach the
        // backend. The property is set back to the backend's port right after the error shows.
        System.setProperty("http.proxyPort", "1")
        host.tap(str(R.string.dialog_button_save))
        assertTrue(waitFor { shows(str(R.string.error_no_internet)) })
        System.setProperty("http.proxyPort", backend.baseUrl.substringAfterLast(':').trim('/'))
        host.tap(str(R.string.dialog_button_ok))

        // A second dialog gets its own errors.
        settings(str(R.string.settings_item_change_password))
        host.type("editTextCurrentPassword", "secret12")
        host.tap(str(R.string.dialog_button_save))
        // The new dialog starts without the earlier errors, so the missing field reported now is
        // the new password.
        assertEquals(str(R.string.error_new_password_is_required),
            (host.find("editTextNewPassword") as TextView).error?.toString())
        host.type("editTextNewPassword", "newpass34")
        host.type("editTextRepeatPassword", "newpass34")
        host.tap(str(R.string.dialog_button_save))
        // Success is checked on the server and in the toast. The dialog is gone, since its
        // current-password field is no longer found.
        assertTrue(waitFor { backend.account("anna@example.com")!!.password == "newpass34" })
        assertTrue(waitFor { shows(str(R.string.password_changed)) })
        assertNull(host.find("editTextCurrentPassword"))
        // Back from the background, the toast is not shown again.
        host.home()
        // home() then launcher() brings the app back to the front, and the toast must not come up
        // a second time.
        host.launcher()
        assertFalse(shows(str(R.string.password_changed)))
    }

    /**
     * Checks the history log after a disconnect and reconnect, that clearing asks first, and that
     * clearing an empty log only shows its empty text.
     */
    @Test
    fun historyLogListsTheWalletsEntriesInOrderAndClears() {
        openDashboard()
        // The wallet goes away (the alarm screen comes up) and comes back: disconnected, then connected.
        wallet.inRange = false
        // Out of range, the app brings up the alarm screen. The wallet is back in range before
        // alarmRingBack is tapped, so the dashboard reconnects.
        assertTrue(waitFor { host.top is AlarmRingingActivity })
        wallet.inRange = true
        host.tap("alarmRingBack")
        assertTrue(waitFor { host.top is DashboardActivity && host.find("Connected") != null })
        page(str(R.string.settings_item_history))
        val connected = str(R.string.history_log_connected_to_volterman)
        val disconnected = str(R.string.history_log_disconnected_to_volterman)
        assertTrue(waitFor { host.screen().contains(disconnected) })
        // Collects the text of each textViewLogReason in the screen dump, in the order the screen
        // lists them: '#textViewLogReason "X"' gives X.
        val reasons = Regex("#textViewLogReason \"([^\"]*)\"").findAll(host.screen()).map { it.groupValues[1] }.toList()
        // take(3) checks only the first three entries; the log may hold more.
        assertEquals(listOf(connected, disconnected, connected), reasons.take(3))

        host.tap("menu_item_clear")
        // "No" keeps the entries. "Yes" then empties the list and shows emptyView.
        host.tap(str(R.string.no))
        assertTrue(shows(connected))
        host.tap("menu_item_clear")
        host.tap(str(R.string.yes))
        assertTrue(waitFor { host.find("emptyView") != null })
        assertFalse(shows(connected))
        // Clearing an empty history only says so.
        host.tap("menu_item_clear")
        assertTrue(shows(str(R.string.empty_text_history_log)))
    }

    /**
     * Checks that a message needs a body, that its subject may be empty, and that each send
     * reaches the backend in order.
     */
    @Test
    fun contactUsSendsSubjectAndMessage() {
        openDashboard()
        page(str(R.string.settings_item_contact_us))
        host.type("subject", "Strap")
        host.tap("sendButton")
        // A subject alone is refused before anything is sent.
        assertTrue(shows(str(R.string.dialog_content_contact_us_empty_message)))
        host.tap(str(R.string.dialog_button_ok))
        assertTrue(backend.messages().isEmpty())

        host.type("message", "The strap came loose.")
        host.tap("sendButton")
        assertTrue(waitFor { shows(str(R.string.dialog_content_contact_message_sent)) })
        host.tap(str(R.string.dialog_button_ok))
        // After the sent dialog, navigation has left the contact page for the dashboard
        // destination.
        assertEquals(R.id.nav_dashboard, currentDestination())

        page(str(R.string.settings_item_contact_us))
        host.type("message", "No subject this time.")
        host.tap("sendButton")
        assertTrue(waitFor { shows(str(R.string.dialog_content_contact_message_sent)) })
        // The second message went out with an empty subject string, after the first one.
        assertEquals(listOf("Strap" to "The strap came loose.", "" to "No subject this time."),
            backend.messages().map { it.subject to it.body })
    }

    /**
     * Checks setting a PIN from the security page, changing it with the old PIN, and the unlock
     * screen on the next start.
     */
    @Test
    fun pinIsSetChangedAndGuardsTheNextStart() {
        openDashboard()
        // No PIN yet: the lock switch of the row can't be turned on.
        host.tap("settingsIconView")
        assertTrue(waitFor { host.find("toggle") != null })
        // The row's toggle stays disabled while no PIN is stored.
        assertFalse(host.find("toggle")!!.isEnabled)
        host.tap(str(R.string.settings_item_security))
        // The row is tapped directly rather than through page(); the drawer's list is gone once
        // the security page shows.
        assertTrue(waitFor { host.find("recyclerViewSettings") == null })
        assertEquals(R.id.nav_security_mode, currentDestination())
        assertTrue(shows(str(R.string.security_mode_pin_code_dont_set_yet)))
        host.tap("buttonSetPinCode")
        // Four digits set the PIN at once, with no repeated entry.
        pin("1234")
        assertTrue(waitFor { shows(str(R.string.security_mode_pin_code_successfully_set)) })
        assertEquals("1234", VoltermanUtils.getSecurityModePinCode(host.app))
        // switchMenu can turn the lock on now that a PIN exists.
        host.tap("switchMenu")
        assertTrue(VoltermanUtils.getSecurityModeSwitchState(host.app))

        // Change: a wrong PIN first, then the right one and a new one.
        host.tap("buttonChangePinCode")
        // A wrong old PIN leaves the stored PIN as it was. The right one then asks for the new
        // PIN.
        pin("0000")
        assertTrue(shows(str(R.string.security_mode_wrong_pin)))
        assertEquals("1234", VoltermanUtils.getSecurityModePinCode(host.app))
        pin("1234")
        assertTrue(shows(str(R.string.security_mode_please_set_new_pin)))
        pin("5678")
        assertTrue(shows(str(R.string.security_mode_pin_code_successfully_set)))
        assertEquals("5678", VoltermanUtils.getSecurityModePinCode(host.app))

        // The user leaves the app and opens it again: the unlock screen comes first.
        repeat(5) { if (host.top != null) host.back() }
        // After the backs no activity is left, so launcher() starts the app afresh.
        assertNull(host.top)
        host.launcher()
        assertTrue(host.top is MainSecurityActivity)
        // The old PIN no longer unlocks, and back does not leave the unlock screen.
        pin("1234")
        assertTrue(shows(str(R.string.security_mode_wrong_pin)))
        host.back()
        assertTrue(host.top is MainSecurityActivity)
        pin("5678")
        assertTrue(waitFor { host.top is DashboardActivity && host.find("Connected") != null })
    }

    /**
     * The app's messaging service as the host created it, so messages are handed to it directly.
     */
    private fun messaging() = host.service("VoltermanMessagingService") as FirebaseMessagingService

    /**
     * Builds a data message with title, message and a JSON data field. push("d-100", "F") sends
     * {"deviceId":"d-100","folder":"F"}, then settles so the app handles it before the caller
     * checks.
     */
    private fun push(deviceId: String, folder: String) = messaging().onMessageReceived(
        RemoteMessage.Builder("backend").addData("title", "Volterman").addData("message", "Your wallet was opened")
            .addData("data", "{\"deviceId\":\"$deviceId\",\"folder\":\"$folder\"}").build()
    ).also { host.settle() }

    /**
     * Checks that a new push token reaches the backend, and that a push shows a dialog while the
     * app is in front and a notification while it is behind.
     */
    @Test
    fun pushMessagesOpenTheDialogInFrontAndANotificationBehind() {
        openDashboard()
        messaging().onNewToken("token-2")
        assertTrue(waitFor { backend.pushToken("anna@example.com") == "token-2" })

        // In front: one dialog, even when a second message follows at once. The folders are
        // dates of the wallet's lost-mode images on the server.
        push("d-100", "05/14/2024")
        push("d-100", "06/02/2024")
        assertTrue(host.top is DialogActivity)
        // Two messages in a row started DialogActivity only once.
        assertEquals(1, host.started.count { it == DialogActivity::class.java })
        host.tap(str(R.string.notification_action_view_images))
        assertTrue(waitFor { host.top is CameraActivity })
        host.back()
        // Settles after back, so the camera screen has closed before the app is sent to the
        // background.
        host.settle()

        // Behind: a notification that leads through the start to the camera.
        (host.app as VoltermanApplication).onAppBackgrounded()
        push("d-100", "06/02/2024")
        // The notification posted under 0x66 leads to SplashActivity with the download flag set
        // and the latest push model under "SplashActivity.Push".
        val n = notification(0x66)!!
        val intent = opened(n)
        assertEquals(SplashActivity::class.java.name, intent.component!!.className)
        assertTrue(intent.getBooleanExtra(SplashActivity.EXTRA_START_DOWNLOAD, false))
        assertEquals("06/02/2024", intent.getParcelableExtra<PushNotificationModel>("SplashActivity.Push")!!.folder)
        (host.app as VoltermanApplication).onAppForegrounded()
        // Camera starts are counted first, so only a start caused by sending the content intent
        // passes the wait.
        val cameras = host.started.count { it == CameraActivity::class.java }
        n.contentIntent.send()
        assertTrue(waitFor { host.started.count { it == CameraActivity::class.java } > cameras })
    }

    /**
     * Checks the status notification's text through a disconnect and reconnect, the notice for a
     * wallet message sent in front and behind, and the location notices.
     */
    @Test
    fun notificationsTellTheStateAndOpenTheStartWithTheirExtras() {
        openDashboard()
        // The status text is the big text of the notification posted under
        // NotificationUtils.STATUS_NOTIFICATION; this throws if none is posted.
        fun status() = notification(NotificationUtils.STATUS_NOTIFICATION)!!.extras
            .getCharSequence(Notification.EXTRA_BIG_TEXT)?.toString()
        assertEquals(str(R.string.connect_process_connected), status())
        wallet.inRange = false
        assertTrue(waitFor { status() == str(R.string.connect_process_device_not_found) })
        // Settles 2 s before dismissing the alarm screen.
        host.settle(2000)
        host.tap("alarmRingBack")
        wallet.inRange = true
        // Linked on the wallet's side too, or what it sends next is lost.
        assertTrue(waitFor(40000) { wallet.linked && status() == str(R.string.connect_process_connected) })

        // The wallet is opened: a dialog in front, a notification behind.
        assertTrue(host.top is DashboardActivity)
        // A message from the wallet while the app is in front brings up a dialog.
        wallet.send("75:0")
        assertTrue(waitFor { host.top is DialogActivity })
        host.tap(str(R.string.ok))
        (host.app as VoltermanApplication).onAppBackgrounded()
        // Behind, two messages post notifications 0x65 and 0x66.
        wallet.send("75:0")
        wallet.send("75:1")
        assertTrue(waitFor { notification(0x65) != null && notification(0x66) != null })
        val justOpened = opened(notification(0x65)!!)
        // Reading with a default of true makes the check fail if the extra is missing, so it
        // proves the flag was set to false.
        assertFalse(justOpened.getBooleanExtra(SplashActivity.EXTRA_START_DOWNLOAD, true))
        assertTrue(opened(notification(0x66)!!).getBooleanExtra(SplashActivity.EXTRA_START_DOWNLOAD, false))
        // The newer notice leaves the older one's tap in force.
        assertFalse(shadowOf(notification(0x65)!!.contentIntent).isCanceled)
        (host.app as VoltermanApplication).onAppForegrounded()

        // Location notices have their own id: clearing the alarm notice leaves them.
        NotificationUtils.currentLocationNotFound(host.app, isStillSearching = true)
        // The not-found notice, posted while the search still goes on, uses 0x67 and carries this
        // title.
        assertEquals(str(R.string.label_could_not_locate_wallet), notification(0x67)!!.extras
            .getCharSequence(Notification.EXTRA_TITLE).toString())
        NotificationUtils.notifyAlarm(host.app)
        NotificationUtils.cancelAlarm(host.app)
        // Cancelling the alarm removes 0x69 but leaves 0x67 in place.
        assertTrue(notification(0x67) != null)
        assertNull(notification(0x69))
        // The found notice replaces the not-found one and leads to tracking.
        NotificationUtils.currentLocationFound(host.app)
        // The found notice is posted under the same id 0x67, so it replaces the not-found one.
        val found = notification(0x67)!!
        assertEquals(str(R.string.notification_location_found), found.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertTrue(opened(found).getBooleanExtra(SplashActivity.EXTRA_TRACKING, false))
        // Sending the content intent goes through to TrackingActivity.
        found.contentIntent.send()
        assertTrue(waitFor { host.top is TrackingActivity })
    }
}
