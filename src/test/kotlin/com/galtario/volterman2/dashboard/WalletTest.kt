/*
 * Drives the app end to end against a simulated wallet. Each test calls connect, which installs
 * the wallet, boots the app, logs in, grants the permission and opens the dashboard. The test then
 * taps views found by id or text and polls with until, checking the top activity, the repository's
 * state and the wallet's flags. The wallet fields are closed by closeWallet after every test, even
 * when an assertion fails midway. Every test but the first calls skipHints before using the
 * controls, because the first-run hints would otherwise take the taps.
 */
package com.galtario.volterman2.dashboard

import android.app.Notification
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.galtario.volterman2.DialogActivity
import com.galtario.volterman2.VoltermanRepository
import com.galtario.volterman2.camera.CameraActivity
import com.galtario.volterman2.connection.ConnectionActivity
import com.galtario.volterman2.memory.MemoryActivity
import com.galtario.volterman2.tracking.TrackingActivity
import com.galtario.volterman2.utils.AlarmUtils
import com.galtario.volterman2.utils.NotificationUtils
import com.galtario.volterman2.utils.VoltermanUtils
import com.galtario.volterman2.view.AlarmRingingActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.AppTest
import standin.Wallet

/** The dashboard, the wallet's controls and the wallet link in the background. */
class WalletTest : AppTest() {
    /**
     * Nullable so that closeWallet can skip it when a test fails before connect has assigned it.
     */
    private var wallet: Wallet? = null
    /**
     * Set only by the test that installs a second wallet; it stays null elsewhere, and the safe
     * call in closeWallet allows for that.
     */
    private var other: Wallet? = null

    /**
     * Runs after every test, passed or failed, so a wallet installed by one test is closed before
     * the next test installs its own.
     */
    @After
    fun closeWallet() {
        wallet?.close()
        other?.close()
    }

    /** Lets the app run until [done], at most [ms]. */
    private fun until(ms: Long = 15000, done: () -> Boolean) {
        // The deadline is fixed once, before the loop. With the default 15000 ms, a condition
        // still false after 15 s fails the assertion, and the failure message names the current
        // screen.
        val end = System.currentTimeMillis() + ms
        // done is evaluated before each settle, so a condition that is already true returns at
        // once without running the app.
        while (!done()) {
            assertTrue("timed out on " + host.screen(), System.currentTimeMillis() < end)
            // Each round lets the app run for 200 ms, so about 75 rounds fit into the default
            // deadline.
            host.settle(200)
        }
    }

    /**
     * Returns null both when the id is not found and when the view is not a TextView, so a
     * comparison with a string simply stays false inside until.
     */
    private fun text(id: String) = (host.find(id) as? TextView)?.text?.toString()

    private fun shown(id: String) = host.find(id) != null

    /** The foreground notification's connection state. */
    private fun status() = shadowOf(host.app.getSystemService(NotificationManager::class.java))
        .getNotification(NotificationUtils.STATUS_NOTIFICATION)?.extras?.getCharSequence(Notification.EXTRA_BIG_TEXT)?.toString()

    /** Anna's "My Wallet" as the stand-in device, then the app from its launcher to its dashboard. */
    private fun connect(setUp: Wallet.() -> Unit = {}): Wallet {
        // apply(setUp) applies the caller's settings before install, so the app's first contact
        // already sees them, for example code 32 and battery level 12 in the firmware test.
        val w = Wallet(RuntimeEnvironment.getApplication(), "5A:1D:0C:3E:7B:42",
            "5a1d0c3e-7b42-4f0e-9c61-2d8e4b7a9f10").apply(setUp).install()
        // Stored before boot so that closeWallet still closes it if a later step fails.
        wallet = w
        boot()
        logIn()
        // The permission is granted on every round, so a request that shows up at any point before
        // the device list appears is answered.
        until { host.permission(true); shown("My Wallet") }
        host.tap("My Wallet")
        // Waits for three conditions together: the dashboard on top, the wallet linked, and a
        // non-empty battery percentage. Tests therefore start with the wallet's readings already
        // on screen.
        until { host.top is DashboardActivity && w.linked && text("textViewBatteryPercentageWallet")?.isNotEmpty() == true }
        return w
    }

    /** Closes the first-run hints. */
    private fun skipHints() {
        // The skip button is awaited before the tap because it may appear only after the dashboard
        // has settled.
        until { shown("walletSkipButton") }
        host.tap("walletSkipButton")
    }

    private fun drawer() = host.find("dashboardDrawerLayout") as DrawerLayout

    /** Presses back until the dashboard shows again (a first back may close a page's hints). */
    private fun backToDashboard() = until { shown("walletDashboardFragment") || run { host.back(); false } }

    @Test
    fun dashboardShowsTheDevicesTheHintsTheSettingsDrawerAndThePages() {
        connect()
        // The adapter holds two items even though only one wallet is installed here.
        assertEquals(2, (host.find("recyclerViewDevices") as RecyclerView).adapter!!.itemCount)
        assertEquals("Connected", text("textViewConnectionState"))
        // First the two hints of the device list.
        until { shown("walletContinueButton") }
        host.tap("walletContinueButton")
        until { shown("connectionStateContinueButton") }
        host.tap("connectionStateContinueButton")
        // Then the nine hints of the wallet's controls.
        for (button in listOf("chargerContinueButton", "bluetoothAlarmContinueButton", "alarmModeContinueButton",
                "cameraModeContinueButton", "cameraContinueButton", "bottomTrackingContinueButton",
                "airplaneModeContinueButton", "memoryContinueButton", "wifiHotspotContinueButton")) {
            until { shown(button) }
            host.tap(button)
        }
        assertTrue(VoltermanUtils.isDashboardWalletHintsSkipped(host.app))

        // The drawer slides open; back closes it and the dashboard stays.
        host.tap("settingsIconView")
        // Polled rather than asserted because the drawer opens with an animation.
        until { drawer().isDrawerOpen(GravityCompat.START) }
        assertTrue(shown("recyclerViewSettings") && shown("Manage devices") && shown("Firmware update"))
        host.back()
        // Both conditions are required: the drawer reports itself closed, and its settings list
        // can no longer be found.
        until { !drawer().isDrawerOpen(GravityCompat.START) && !shown("recyclerViewSettings") }
        assertTrue(host.top is DashboardActivity)

        // Each page is left through backToDashboard, because a first back may only close that
        // page's hints. The hotspot page is recognised by a view id, not by an activity class.
        host.tap("camera")
        until { host.top is CameraActivity }
        backToDashboard()
        host.tap("memory")
        until { host.top is MemoryActivity }
        backToDashboard()
        host.tap("wifiHotspot")
        until { shown("textViewWiFiState") }
        backToDashboard()
        host.tap("bottomIcon")
        until { host.top is TrackingActivity }
        backToDashboard()
    }

    @Test
    fun choosingAnUnpairedDeviceStartsANewConnectionAPairedOneIsLinkedAtOnce() {
        // connect returns the wallet; this local shadows the field of the same name.
        val wallet = connect()
        skipHints()
        // Anna's second wallet, in range but not yet paired with the phone.
        val travel = Wallet(host.app, "8C:2F:6A:90:1E:35", "8c2f6a90-1e35-4b7d-a2c4-6f0b3d5e7a21", 30).install(false)
        // Kept in the field so that closeWallet closes the second wallet as well.
        other = travel
        // The user swipes to it and connects.
        (host.find("recyclerViewDevices") as RecyclerView).scrollToPosition(1)
        // Settles after the scroll so the tap happens once the list has moved.
        host.settle()
        host.tap("connectButton")
        until { host.top is ConnectionActivity }
        // The chosen device is already stored as selected while the connection screen is showing.
        assertEquals("Travel Wallet", VoltermanUtils.getSelectedDevice(host.app)!!.name)
        until { shown("buttonContinue") }
        host.tap("buttonContinue")
        // Linking the second wallet unlinks the first, so only one wallet is linked at the end of
        // this step.
        until { host.top is DashboardActivity && travel.linked && !wallet.linked }

        // Back to the first wallet, which is paired: linked again without the connection screens.
        val screens = host.started.size
        (host.find("recyclerViewDevices") as RecyclerView).scrollToPosition(0)
        host.settle()
        host.tap("connectButton")
        until { wallet.linked && !travel.linked }
        assertEquals("My Wallet", VoltermanUtils.getSelectedDevice(host.app)!!.name)
        // Equal counts of started activities show that no screen was launched, such as the
        // connection screen, for the already paired wallet.
        assertEquals(screens, host.started.size)
    }

    @Test
    fun controlsSwitchTheWalletsModesRingItAndTheBadgeOffersNewFirmware() {
        val wallet = connect()
        skipHints()
        // The server's newest firmware (code 32) is newer than the wallet's 31.
        until { host.find("textViewFirmwareUpgradeBadge")?.visibility == View.VISIBLE }

        host.tap("alarmMode")
        // Each toggle is checked on both sides: the wallet's own flag and the repository's copy of
        // it.
        until { wallet.alarmMode && VoltermanRepository.getInstance().isAlarmModeEnabled() }
        host.tap("cameraMode")
        until { wallet.lostMode && VoltermanRepository.getInstance().isLostModeEnabled() }

        // Turning the charger on asks first.
        host.tap("charger")
        // Only switching the charger on asks for confirmation; the next tap switches it off with
        // no dialog.
        until { text("wirelessTitle") == "Turn wireless charging On?" }
        host.tap("Yes")
        until { wallet.charger && VoltermanRepository.getInstance().isChargerOn() }
        host.tap("charger")
        until { !wallet.charger && !VoltermanRepository.getInstance().isChargerOn() }

        // Press and hold: the wallet rings once the animation has run its course.
        host.touch("bluetoothAlarmWallet", ms = 3000)
        // A 3000 ms hold rings the wallet, whereas the 500 ms press below does not.
        until { wallet.ringing && shown("alarmRedBell") }
        host.tap("alarmRedBell")
        until { !wallet.ringing && !shown("alarmRedBell") }
        // A short press does not ring it.
        host.touch("bluetoothAlarmWallet", ms = 500)
        // until cannot prove that something never happens, so the test settles for a fixed second
        // and then checks the flag.
        host.settle(1000)
        assertFalse(wallet.ringing)

        host.tap("airplaneMode")
        until { text("md_text_message") == "Do you want to turn simple mode On?" }
        host.tap("Yes")
        until { wallet.airplaneMode && VoltermanRepository.getInstance().isAirplaneModeEnabled() }
        // In simple mode the alarm mode cannot be changed.
        host.tap("alarmMode")
        // The refusal appears, and alarm mode stays on as it was set earlier in this test.
        until { text("md_text_message") == "Alarm mode is not available while the wallet is in simple mode." }
        assertTrue(wallet.alarmMode)
    }

    @Test
    fun walletOnTheNewestFirmwareShowsNoBadgeAndItsLowChargingBattery() {
        // Code 32 matches the newest firmware named in the controls test, so no badge appears.
        // batteryState 2 is the state under which the charging view is shown.
        connect { code = 32; version = "3.2"; batteryLevel = 12; batteryState = 2 }
        skipHints()
        until { text("textViewBatteryPercentageWallet") == "12%" }
        assertTrue(shown("charging"))
        // The badge could appear after a delay, so the test settles for a second before asserting
        // that it stays hidden.
        host.settle(1000)
        assertTrue(host.find("textViewFirmwareUpgradeBadge")?.visibility != View.VISIBLE)
    }

    @Test
    fun linkLossRaisesTheAlarmControlsThenNeedTheLinkWhichComesBack() {
        val wallet = connect()
        skipHints()
        // status reads the big text of the foreground notification.
        assertEquals("Connected", status())
        // Taking the wallet out of range is what brings up the ringing screen.
        wallet.inRange = false
        until { host.top is AlarmRingingActivity }
        assertTrue(AlarmUtils.getInstance().isRinging())
        assertEquals("The connection to your wallet is lost. It may have been left behind.", text("textViewRingingDesc"))
        host.tap("alarmRingBack")
        until { host.top is DashboardActivity }
        assertFalse(AlarmUtils.getInstance().isRinging())
        // Once the alarm is dismissed, the notification reports that the wallet is not found.
        until { status() == "Device not found" }
        // A control of an unlinked wallet asks for the link.
        host.tap("alarmMode")
        until { text("md_text_message") == "Connect to your wallet to change the alarm mode." }
        host.tap("OK")
        // Restoring range is enough for the app to link again; no tap is needed.
        wallet.inRange = true
        until { wallet.linked && status() == "Connected" }
        until { text("textViewConnectionState") == "Connected" }
    }

    @Test
    fun walletMessagesRingTheAlarmTellOfOpeningAndAskForThePhonesPosition() {
        val wallet = connect { alarmMode = true; charger = true; lostMode = true }
        skipHints()
        // The status reply's flags: alarm and lost mode on (2), charger on (1), the others off.
        val state = VoltermanRepository.getInstance().deviceState.value!!
        assertEquals(listOf(true, true, true, false, false),
            listOf(state.isAlarmModeEnabled, state.isLostModeEnabled, state.isChargerEnabled, state.isAirplaneMode,
                state.isHotspotEnabled))
        // 31 is the wallet's default code, the one the controls test compares with the server's
        // 32.
        assertEquals(31, state.code)

        // "67:" rings the alarm; a tap on the ringing screen stops it.
        assertTrue(wallet.send("67:"))
        until { host.top is AlarmRingingActivity }
        assertTrue(AlarmUtils.getInstance().isRinging())
        host.tap("alarmRinging")
        until { host.top is DashboardActivity }
        assertFalse(AlarmUtils.getInstance().isRinging())

        // "75:0" brings up the opened dialog. The background test sends "75:1", whose notification
        // also mentions new photos.
        assertTrue(wallet.send("75:0"))
        until { host.top is DialogActivity }
        assertEquals("Your wallet was opened.", text("md_text_message"))
        host.tap("OK")
        until { host.top is DashboardActivity }

        // The phone's position is set before "81:" so that the fix the server stores for d-100 can
        // be compared with it to within 1e-9.
        host.location(52.52, 13.405)
        assertTrue(wallet.send("81:"))
        until { backend.lastFix("d-100") != null }
        assertEquals(52.52, backend.lastFix("d-100")!!.latitude, 1e-9)
        assertEquals(13.405, backend.lastFix("d-100")!!.longitude, 1e-9)

        // Lines the app cannot read are dropped; the link stays.
        assertTrue(wallet.send("hello") && wallet.send("50:3.1") && wallet.send("51:"))
        host.settle(1000)
        assertTrue(wallet.linked && host.top is DashboardActivity)
        // The whole device state equals the one read earlier, so none of the unreadable lines
        // changed a flag.
        assertEquals(state, VoltermanRepository.getInstance().deviceState.value)
    }

    @Test
    fun inTheBackgroundTheAlarmOpensTheDashboardAndBluetoothBackOnLinksAgain() {
        val wallet = connect()
        skipHints()
        host.back()
        // Back from the dashboard leaves no activity on top.
        assertTrue(host.top == null)
        // The phone notices the app is in the background a moment later.
        host.settle(1500)
        assertTrue(wallet.send("75:1"))
        until { shadowOf(host.app.getSystemService(NotificationManager::class.java)).allNotifications.any {
            it.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() ==
                "Your wallet was opened. New photos are ready to download." } }
        assertTrue(wallet.send("67:"))
        until { host.top is AlarmRingingActivity }
        // The alarm starts the dashboard first and the ringing screen above it.
        assertEquals(listOf("DashboardActivity", "AlarmRingingActivity"), host.started.takeLast(2).map { it.simpleName })
        host.tap("alarmRinging")
        until { host.top is DashboardActivity }

        // The user turns Bluetooth off and on again: the service links the wallet again by itself.
        val adapter = (host.app.getSystemService(BluetoothManager::class.java)).adapter
        // The shadow's state and the broadcast are changed together, so the adapter state the app
        // reads matches the event it receives.
        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF)
        host.app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF))
        until { status() == "Bluetooth is off" && !wallet.linked }
        // The dashboard shows the same state text as the notification.
        assertEquals("Bluetooth is off", text("textViewConnectionState"))
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON)
        host.app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON))
        until { wallet.linked && status() == "Connected" }
    }
}
