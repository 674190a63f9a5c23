package com.galtario.volterman2.tracking

import android.app.Notification
import android.app.NotificationManager
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.galtario.volterman2.HelpWrapper
import com.galtario.volterman2.R
import com.galtario.volterman2.VoltermanRepository
import com.galtario.volterman2.dashboard.DashboardActivity
import com.galtario.volterman2.utils.HintType
import com.galtario.volterman2.utils.HistoryLogUtils
import com.galtario.volterman2.view.AlarmRingingActivity
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.AppTest
import standin.Wallet
import java.util.concurrent.TimeUnit

/** The wallet's position asked through the server, on the map with the phone's. */
class TrackingTest : AppTest() {
    private val phone = LatLng(52.52, 13.405)
    private val placeA = LatLng(52.523, 13.411)
    private val placeB = LatLng(52.525, 13.4)
    /** The 30-second and 4-minute timers run on this clock, moved by the test. */
    private val clock = TestScheduler()
    private lateinit var wallet: Wallet

    @After
    fun closeWallet() = wallet.close()

    /** Logs in, connects to "My Wallet", loses it and opens tracking from the dashboard. */
    private fun openTracking(): TrackingActivity {
        wallet = Wallet(RuntimeEnvironment.getApplication(), "5A:1D:0C:3E:7B:42", "5a1d0c3e-7b42-4f0e-9c61-2d8e4b7a9f10").install()
        // A returning user: the dashboard's hints were seen before.
        HelpWrapper.setHintState(RuntimeEnvironment.getApplication(), HintType.Dashboard, HintType.DashboardWallet)
        boot()
        logIn()
        // On a slow run the permission request can come after logIn's answer.
        until { host.permission(true); host.find("My Wallet") != null }
        host.tap("My Wallet")
        until { text("textViewConnectionState") == "Connected" }
        wallet.inRange = false
        until { host.top is AlarmRingingActivity }
        host.tap("alarmRingBack")
        assertTrue(host.top is DashboardActivity)
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        host.location(phone.latitude, phone.longitude)
        host.tap("bottomIcon")
        // The wallet was asked for its position and the 4-minute timer runs on the test's clock.
        until { VoltermanRepository.getInstance().timerDisposable != null }
        return host.top as TrackingActivity
    }

    /** Lets the app run until [done], at most 10 s. */
    private fun until(done: () -> Boolean) {
        repeat(50) { if (done()) return; host.settle(200) }
        assertTrue(host.screen(), done())
    }

    private fun tick(seconds: Long) {
        clock.advanceTimeBy(seconds, TimeUnit.SECONDS)
        host.settle()
    }

    private fun text(id: String) = (host.find(id) as? TextView)?.text?.toString()

    private fun map(activity: TrackingActivity): GoogleMap {
        var map: GoogleMap? = null
        (activity.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { map = it }
        host.settle(0)
        return map!!
    }

    /** The texts of the notifications on the app's general channel (not the status one). */
    private fun notifications(): List<String> =
        shadowOf(host.app.getSystemService(NotificationManager::class.java)).allNotifications
            .filter { it.channelId == "com.galtario.volterman.CHANNEL_ID" }
            .map { it.extras.getString(Notification.EXTRA_TEXT).orEmpty() }

    @Test
    fun findsTheWalletDrawsTheWalkingRouteAndFollowsIt() {
        val tracking = openTracking()
        assertTrue(host.find("topLoadingView")!!.isShown)
        assertEquals("0050", backend.smsRequests().single().code)
        backend.walletAt(placeA.latitude, placeA.longitude)
        until { text("address") == "52.52300" }
        assertEquals("Current location", text("addressLabel"))
        val map = map(tracking)
        assertEquals(listOf(phone, placeA), map.markers.map { it.position })
        until { host.find("trackingSkipButton") != null }
        host.tap("trackingSkipButton")

        host.tap("direction")
        until { map.polylines.isNotEmpty() }
        // The directions answer's four steps, start and end of each, from the wallet to the phone.
        val route = map.polylines.single().options.points
        assertEquals(8, route.size)
        assertEquals(placeA, route.first())
        assertEquals(phone, route.last())

        host.tap("tracking")
        backend.walletAt(placeB.latitude, placeB.longitude)
        until { text("address") == "52.52500" }
        assertEquals(placeB, map.markers[1].position)
        until { map.polylines.singleOrNull()?.options?.points?.first() == placeB }
        host.location(52.521, 13.406)
        until { map.markers[0].position == LatLng(52.521, 13.406) }

        // One location entry in the history log, for the first position found.
        val log = HistoryLogUtils(host.app).getHistoryLogList().blockingFirst().filter { it.isTracking }
        assertEquals(listOf("52.523,13.411"), log.map { it.logReason })
        assertEquals("52.52300", log.single().trackingAddress)
    }

    @Test
    fun walletFoundWhileTheScreenIsClosedPostsTheFoundNotification() {
        openTracking()
        host.back()
        assertTrue(host.top is DashboardActivity)
        backend.walletAt(placeA.latitude, placeA.longitude)
        until { notifications().isNotEmpty() }
        assertEquals(listOf("Your wallet's location was found."), notifications())
        // Found, the search ends: its 30 seconds pass without a not-found notice.
        tick(31)
        assertEquals(listOf("Your wallet's location was found."), notifications())
    }

    @Test
    fun walletThatNeverAnswersIsNotFoundAfter30AndAfter240Seconds() {
        openTracking()
        tick(29)
        assertTrue(host.find("topLoadingView")!!.isShown)
        assertTrue(host.find("Searching for your wallet, 3:31 left")!!.isShown)
        tick(2)
        assertEquals(null, host.find("topLoadingView"))
        assertEquals("Your wallet could not be located yet.", text("couldNotLocateDesc"))
        assertTrue(host.find("viewLastLocation")!!.isShown)
        assertEquals(null, host.find("refreshButton"))

        // The server is asked every 2 s until the 4-minute timer ends.
        tick(209)
        until { text("couldNotLocateDesc") == "Your wallet could not be located in 240 seconds." }
        assertTrue(host.find("refreshButton")!!.isShown)
        // No notification while the tracking screen is open.
        assertEquals(emptyList<String>(), notifications())
    }

    @Test
    fun fixOlderThanOneMinuteIsTheLastLocationANewerOneTheCurrent() {
        val tracking = openTracking()
        backend.walletAt(placeA.latitude, placeA.longitude, secondsAgo = 90)
        until { ViewModelProvider(tracking).get(TrackingViewModel::class.java).lastLocation != null }
        assertTrue(host.find("topLoadingView")!!.isShown)
        tick(31)
        host.tap("viewLastLocation")
        until { text("address") == "52.52300" }
        assertEquals("Last location", text("addressLabel"))
        assertEquals(placeA, map(tracking).markers[1].position)

        backend.walletAt(placeB.latitude, placeB.longitude, secondsAgo = 50)
        until { text("address") == "52.52500" }
        assertEquals("Current location", text("addressLabel"))
        assertEquals(placeB, map(tracking).markers[1].position)
    }
}
