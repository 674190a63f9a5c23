package com.galtario.volterman2.connection

import android.widget.TextView
import com.galtario.volterman2.VoltermanRepository
import com.galtario.volterman2.bluetooth.BluetoothWalletService
import com.galtario.volterman2.dashboard.DashboardActivity
import com.galtario.volterman2.forceUpgrade.ForceUpgradeActivity
import com.galtario.volterman2.model.ConnectionStateModel
import com.galtario.volterman2.utils.FirmwareUtils
import com.galtario.volterman2.utils.VoltermanUtils
import com.galtario.volterman2.view.ManageDeviceActivity
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import standin.AppTest
import standin.Backend
import standin.Wallet

/** Connecting to the selected wallet, and its forced firmware upgrade. */
class ConnectionTest : AppTest() {
    private var wallet: Wallet? = null

    @After
    fun closeWallet() {
        wallet?.close()
    }

    /** Lets the app run until [done], at most [ms]. */
    private fun until(ms: Long = 15000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!done()) {
            assertTrue("timed out on " + host.screen(), System.currentTimeMillis() < end)
            host.settle(200)
        }
    }

    private fun text(id: String) = (host.find(id) as? TextView)?.text?.toString()

    /** Anna's "My Wallet" as the stand-in device, then the app from its launcher to that wallet. */
    private fun connect(bonded: Boolean, code: Int = 31, battery: Int = 80, near: Boolean = true): Wallet {
        val w = Wallet(RuntimeEnvironment.getApplication(), "5A:1D:0C:3E:7B:42",
            "5a1d0c3e-7b42-4f0e-9c61-2d8e4b7a9f10", code).apply { batteryLevel = battery; inRange = near }.install(bonded)
        wallet = w
        boot()
        logIn()
        until { host.permission(true); host.find("My Wallet") != null }
        host.tap("My Wallet")
        return w
    }

    @Test
    fun bondedWalletIsLinkedThroughTheServiceAndTheDashboardOpens() {
        val wallet = connect(bonded = true)
        until { host.top is DashboardActivity && wallet.linked }
        // Once the wallet says it is ready the app asks its status and battery.
        until { "50:" in wallet.received && "51:" in wallet.received }
        until { text("textViewBatteryPercentageWallet") == "80%" }
        assertEquals(ConnectionStateModel.Connected, VoltermanRepository.getInstance().connectionState.value)
        // The service started the wallet link service.
        assertEquals(true, BluetoothWalletService.isServiceRunning.value)
        assertEquals(listOf("SplashActivity", "AuthenticationActivity", "ManageDeviceActivity", "ConnectionActivity",
            "DashboardActivity"), host.started.map { it.simpleName })
    }

    @Test
    fun unbondedWalletWithFirmwareCode30IsPairedThenLinked() {
        val wallet = connect(bonded = false, code = 30)
        // The version read over BLE passes the gate (code >= 30): the pairing start page.
        until { host.find("buttonContinue") != null }
        // The user leaves the app and comes back: the page stays.
        host.home()
        host.launcher()
        until { host.find("buttonContinue") != null }
        host.tap("buttonContinue")
        until { host.top is DashboardActivity && wallet.linked }
        assertTrue(wallet.state().contains("paired=true"))
    }

    @Test
    fun walletNotFoundShowsItsPageAndIsCheckedAgainAfterARotationThenLeft() {
        val wallet = connect(bonded = false, near = false)
        // The BLE version check gives up after 10 s.
        until(25000) { host.find("buttonTryAgain") != null }
        // The phone is turned: the recreated screen checks again and finds the wallet back in range.
        host.top!!.recreate()
        until { host.find("buttonTryAgain") == null }
        wallet.inRange = true
        until { host.find("buttonCancel") != null }
        host.tap("buttonCancel")
        until { host.top is ManageDeviceActivity }
        assertNull(VoltermanUtils.getSelectedDevice(host.app))
        assertEquals(ConnectionStateModel.Disconnected, VoltermanRepository.getInstance().connectionState.value)
        assertFalse(wallet.linked)
    }

    @Test
    fun walletBelowCode30IsUpgradedFromTheServerOverItsHotspotThenPaired() {
        val wallet = connect(bonded = false, code = 29, battery = 50).apply { updateCode = 32; updateVersion = "3.2" }
        until { host.top is ForceUpgradeActivity }
        // 50 % is enough (battery read over BLE).
        until { host.find("buttonStartDownload") != null }
        // The phone is turned: the screen stays on its page. Robolectric recreates it on the main
        // looper, so the old screen is gone only after a settle.
        host.top!!.recreate()
        host.settle()
        until { host.find("buttonStartDownload") != null }
        host.tap("buttonStartDownload")
        until { host.find("buttonInstall") != null }
        assertEquals("The firmware has been downloaded.", text("textViewDescDownload"))
        host.tap("buttonInstall")
        // The wallet's hotspot and file server go on over BLE.
        until { host.find("buttonUpload") != null }
        assertTrue(wallet.hotspot && wallet.fileServer)
        // Upload before the phone is on the wallet's Wi-Fi: back to the upload button.
        host.tap("buttonUpload")
        until { host.find("buttonUpload") != null }
        assertFalse(wallet.firmware.exists())
        assertTrue(wallet.joinWifi())
        host.tap("buttonUpload")
        until { host.find("buttonConnect") != null }
        assertArrayEquals(backend.firmwareBytes, wallet.firmware.readBytes())
        assertEquals(32, wallet.code)
        // The downloaded file is removed once uploaded.
        assertFalse(FirmwareUtils(host.app).apk.exists())
        host.tap("buttonConnect")
        until { host.top is ConnectionActivity }
        until { host.find("buttonContinue") != null }
        host.tap("buttonContinue")
        until { host.top is DashboardActivity && wallet.linked }
    }

    @Test
    fun walletBelow50PercentIsNotUpgraded() {
        connect(bonded = false, code = 29, battery = 49)
        until { host.top is ForceUpgradeActivity && host.find("backButton") != null }
        assertEquals("The wallet battery must be charged to at least 50 percent before the upgrade.", text("textViewDesc"))
        host.tap("backButton")
        assertTrue(host.top == null)
        assertNull(VoltermanUtils.getSelectedDevice(host.app))
    }

    @Test
    fun firmwareDownloadWithoutTheServerShowsItsErrorAndCanBeTriedAgain() {
        connect(bonded = false, code = 29)
        until { host.find("buttonStartDownload") != null }
        backend.shutdown()
        host.tap("buttonStartDownload")
        until { host.find("buttonTryAgain") != null }
        assertEquals("No internet connection. Please check your connection and try again.", text("md_text_message"))
        host.tap("OK")
        assertEquals("The connection was lost while downloading the firmware.", text("textViewDescDownload"))
        // A server that no longer knows the session refuses the download: an error, not "Downloading".
        backend = Backend().apply { start() }
        host.tap("buttonTryAgain")
        until { text("textViewDescDownload") != "Downloading the firmware…" && host.find("buttonTryAgain") != null }
        assertEquals("The connection was lost while downloading the firmware.", text("textViewDescDownload"))
    }

    @Test
    fun firmwareIsValidWhenTheServerSha1IsThatOfItsLength() {
        // The server's FileSize header is the sha1 of the file's length in decimal.
        val app = RuntimeEnvironment.getApplication()
        val firmware = FirmwareUtils(app)
        firmware.apk.writeBytes(ByteArray(24576))
        assertTrue(firmware.isApkValid(FirmwareUtils.sha1("24576")!!))
        assertFalse(firmware.isApkValid(FirmwareUtils.sha1("24575")!!))
    }
}
