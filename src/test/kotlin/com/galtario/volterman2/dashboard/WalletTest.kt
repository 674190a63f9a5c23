package com.galtario.volterman2.dashboard

import android.widget.TextView
import com.galtario.volterman2.VoltermanRepository
import com.galtario.volterman2.bluetooth.BluetoothWalletService
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import standin.AppTest
import standin.Wallet

class WalletTest : AppTest() {
    private var wallet: Wallet? = null

    @After
    fun closeWallet() {
        runCatching { host }.getOrNull()?.let { (it.service("BluetoothWalletService") as BluetoothWalletService).disconnect() }
        wallet?.close()
    }

    private fun until(ms: Long = 15000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!done()) {
            assertTrue("timed out on " + host.screen(), System.currentTimeMillis() < end)
            host.settle(200)
        }
    }

    private fun text(id: String) = (host.find(id) as? TextView)?.text?.toString()

    private fun connect(): Wallet {
        val w = Wallet(RuntimeEnvironment.getApplication(), "5A:1D:0C:3E:7B:42",
            "5a1d0c3e-7b42-4f0e-9c61-2d8e4b7a9f10").install()
        wallet = w
        println("RUNNING0 " + BluetoothWalletService.isServiceRunning.value)
        boot()
        println("RUNNING1 " + BluetoothWalletService.isServiceRunning.value)
        logIn()
        until { host.permission(true); host.find("My Wallet") != null }
        host.tap("My Wallet")
        until { host.top is DashboardActivity && w.linked }
        until { text("textViewBatteryPercentageWallet") == "80%" }
        return w
    }

    @Test
    fun probe() {
        val w = connect()
        var fired = 0
        host.top!!.window.decorView.viewTreeObserver.addOnPreDrawListener { fired++; true }
        host.settle(2000)
        println("P0 started=" + host.started + " fired=$fired showing=" + com.galtario.volterman2.HelpWrapper.isShowing() + " skipped=" + com.galtario.volterman2.utils.VoltermanUtils.isDashboardHintsSkipped(host.app) + " attached=" + host.top!!.window.decorView.isAttachedToWindow + " layoutReq=" + host.top!!.window.decorView.isLayoutRequested)
        println("P1 " + host.screen())
        host.tap("walletContinueButton"); host.settle(500)
        println("P2 " + host.screen())
        host.tap("connectionStateContinueButton"); host.settle(1500)
        println("P3 " + host.screen())
        repeat(9) { i ->
            val ids = listOf("bluetoothAlarmContinueButton","alarmModeContinueButton","cameraModeContinueButton","cameraContinueButton","chargerContinueButton","memoryContinueButton","airplaneModeContinueButton","bottomTrackingContinueButton","wifiHotspotContinueButton")
            val found = ids.firstOrNull { host.find(it) != null }
            println("P4 $i $found")
            if (found != null) host.tap(found)
            host.settle(300)
        }
        println("P5 " + host.screen())
        host.tap("settingsIconView"); host.settle(1000)
        println("P6 " + host.screen())
        host.back()
        host.tap("alarmMode"); host.settle(1500)
        println("P7 " + w.state() + host.screen())
    }
}
