package com.galtario.volterman2.tracking

import android.app.Notification
import android.app.NotificationManager
import android.view.View
import android.widget.TextView
import com.galtario.volterman2.R
import com.galtario.volterman2.VoltermanRepository
import com.galtario.volterman2.dashboard.DashboardActivity
import com.galtario.volterman2.utils.HistoryLogUtils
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

/** J19: the wallet's position asked through the server, on the map with the phone's. */
class TrackingTest : AppTest() {
    private val phone = LatLng(52.52, 13.405)
    private val placeA = LatLng(52.523, 13.411)
    private val placeB = LatLng(52.525, 13.4)
    /** The 30-second and 4-minute timers run on this clock, moved by the test. */
    private val clock = TestScheduler()
    private lateinit var wallet: Wallet

    @After
    fun stopTimers() {
        VoltermanRepository.getInstance().timerDisposable?.dispose()
        RxJavaPlugins.reset()
        wallet.close()
    }

    /** Logs in, connects to "My Wallet", loses it and opens tracking from the dashboard. */
    private fun openTracking(): TrackingActivity {
        wallet = Wallet(RuntimeEnvironment.getApplication(), "5A:1D:0C:3E:7B:42", "5a1d0c3e-7b42-4f0e-9c61-2d8e4b7a9f10").install()
        boot()
        logIn()
        host.tap("My Wallet")
        host.settle(3000)
        wallet.inRange = false
        host.settle(2000)
        host.tap("alarmRingBack")
        assertTrue(host.top is DashboardActivity)
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        host.location(phone.latitude, phone.longitude)
        host.tap("bottomIcon")
        return host.top as TrackingActivity
    }

    private fun tick(seconds: Long, settle: Long = 300) {
        clock.advanceTimeBy(seconds, TimeUnit.SECONDS)
        host.settle(settle)
    }

    private fun text(id: String) = (host.find(id) as? TextView)?.text?.toString()

    private fun map(activity: TrackingActivity): GoogleMap {
        var map: GoogleMap? = null
        (activity.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { map = it }
        host.settle(0)
        return map!!
    }

    private fun notifications(): List<String> =
        shadowOf(host.app.getSystemService(NotificationManager::class.java)).allNotifications
            .map { it.extras.getString(Notification.EXTRA_TEXT).orEmpty() }

    @Test
    fun findsTheWalletDrawsTheWalkingRouteAndFollowsIt() {
        val tracking = openTracking()
        assertTrue(host.find("topLoadingView")!!.isShown)
        assertEquals("0050", backend.smsRequests().single().code)
        backend.walletAt(placeA.latitude, placeA.longitude)
        host.settle(3000)
        assertEquals("Current location", text("addressLabel"))
        assertEquals("52.52300", text("address"))
        val map = map(tracking)
        assertEquals(listOf(phone, placeA), map.markers.map { it.position })
        host.tap("trackingSkipButton")

        host.tap("direction")
        host.settle(1000)
        // The directions answer's four steps, start and end of each, from the wallet to the phone.
        val route = map.polylines.single().options.points
        assertEquals(8, route.size)
        assertEquals(placeA, route.first())
        assertEquals(phone, route.last())

        host.tap("tracking")
        backend.walletAt(placeB.latitude, placeB.longitude)
        host.settle(4000)
        assertEquals("52.52500", text("address"))
        assertEquals(placeB, map.markers[1].position)
        assertEquals(placeB, map.polylines.single().options.points.first())
        host.location(52.521, 13.406)
        assertEquals(LatLng(52.521, 13.406), map.markers[0].position)

        // One history entry, for the first position found.
        val log = HistoryLogUtils(host.app).getHistoryLogList().blockingFirst()
        assertEquals(listOf("52.523,13.411"), log.map { it.logReason })
        assertEquals("52.52300", log.single().trackingAddress)
    }

    @Test
    fun walletFoundWhileTheScreenIsClosedPostsTheFoundNotification() {
        openTracking()
        host.back()
        assertTrue(host.top is DashboardActivity)
        backend.walletAt(placeA.latitude, placeA.longitude)
        host.settle(3000)
        assertEquals(listOf("Your wallet's location was found."), notifications())
    }

    @Test
    fun walletThatNeverAnswersIsNotFoundAfter30AndAfter240Seconds() {
        openTracking()
        tick(29)
        assertTrue(host.find("topLoadingView")!!.isShown)
        assertTrue(host.find("Searching for your wallet, 3:31 left")!!.isShown)
        tick(2)
        assertEquals(View.GONE, host.find("topLoadingView")?.visibility ?: View.GONE)
        assertEquals("Your wallet could not be located yet.", text("couldNotLocateDesc"))
        assertTrue(host.find("viewLastLocation")!!.isShown)
        assertEquals(null, host.find("refreshButton"))

        // The server is asked every 2 s until the 4-minute timer ends.
        tick(209, 3000)
        assertEquals("Your wallet could not be located in 240 seconds.", text("couldNotLocateDesc"))
        assertTrue(host.find("refreshButton")!!.isShown)
        // No notification while the tracking screen is open.
        assertEquals(emptyList<String>(), notifications())
    }

    @Test
    fun fixOlderThanOneMinuteIsTheLastLocationANewerOneTheCurrent() {
        val tracking = openTracking()
        backend.walletAt(placeA.latitude, placeA.longitude, secondsAgo = 90)
        host.settle(3000)
        assertTrue(host.find("topLoadingView")!!.isShown)
        tick(31)
        host.tap("viewLastLocation")
        assertEquals("Last location", text("addressLabel"))
        assertEquals("52.52300", text("address"))
        assertEquals(placeA, map(tracking).markers[1].position)

        backend.walletAt(placeB.latitude, placeB.longitude, secondsAgo = 50)
        host.settle(3000)
        assertEquals("Current location", text("addressLabel"))
        assertEquals("52.52500", text("address"))
        assertEquals(placeB, map(tracking).markers[1].position)
    }
}
