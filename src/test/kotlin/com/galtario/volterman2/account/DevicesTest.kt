/*
 * Drives the app from launch and sign-in to its device list, then checks listing, renaming,
 * deleting and adding devices, logging out and the tutorial. The checks are made against the
 * server's account data, the device database and the app's selected device. Each test calls start.
 * After that, helpers such as rowMenu, openScanner, showQr and addWallet act only on what the
 * current screen shows through host, and every wait goes through until with a label for its
 * timeout. The last two tests that use a wallet install it before start and close it in a finally
 * block, so a failed step still releases it.
 */
package com.galtario.volterman2.account

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.galtario.volterman2.R
import com.galtario.volterman2.VoltermanRepository
import com.galtario.volterman2.connection.ConnectionActivity
import com.galtario.volterman2.dashboard.DashboardActivity
import com.galtario.volterman2.database.VoltermanDatabase
import com.galtario.volterman2.model.ConnectionStateModel
import com.galtario.volterman2.tutorial.TutorialActivity
import com.galtario.volterman2.utils.PassportCoverGattCharacteristics
import com.galtario.volterman2.utils.VoltermanUtils
import com.galtario.volterman2.view.AlarmRingingActivity
import com.galtario.volterman2.view.AuthenticationActivity
import com.galtario.volterman2.view.ManageDeviceActivity
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import info.androidhive.barcode.BarcodeReader
import io.reactivex.schedulers.Schedulers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import standin.Wallet
import java.awt.image.BufferedImage
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import javax.imageio.ImageIO

/** The device list, rename and delete, adding a wallet or a passport cover, log out, tutorial. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DevicesTest : AccountSteps() {

    /**
     * Reads the selected device from the app on every call, so later asserts see changes the
     * screens made. It is null after the tutorial is cancelled.
     */
    private fun selected() = VoltermanUtils.getSelectedDevice(host.app)

    private fun start() {
        boot()
        acceptPolicy()
        signIn()
        // The list counts as loaded once "My Wallet", the first device of the signed-in account,
        // is on screen.
        until("devices") { host.find("My Wallet") != null }
    }

    /** Opens the row menu of the device named [name] and picks [item]. */
    private fun rowMenu(name: String, item: String) {
        // The name must be on screen (the !! fails otherwise). The climb stops at the first
        // ancestor that contains a contextMenu view, which is that device's row, so the menu of a
        // neighbouring row is never opened.
        var row: View = host.find(name)!!
        while (row.findViewById<View>(R.id.contextMenu) == null) row = row.parent as View
        row.findViewById<View>(R.id.contextMenu).performClick()
        // Settling lets the popup menu appear before its item is tapped. The assert fails the test
        // if no item has that title.
        host.settle()
        assertTrue(host.tap(item))
    }

    private fun names(): List<String> {
        // Gives the names in the order of the list's child rows, so tests compare the order as
        // well as the set.
        val list = host.top!!.findViewById<ViewGroup>(R.id.devicesList)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.deviceName).text.toString() }
    }

    /** The camera sees a QR code of [content]. */
    private fun showQr(content: String) {
        // Encodes the content as a 240 by 240 QR module matrix.
        val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 240, 240)
        val image = BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB)
        // A set module becomes a black pixel (0) and a clear one a white pixel (0xffffff), so the
        // PNG reads like a printed code.
        for (x in 0 until 240) for (y in 0 until 240) image.setRGB(x, y, if (matrix[x, y]) 0 else 0xffffff)
        // The image is written to a temporary PNG and handed to BarcodeReader.scanImage as the
        // frame the scanner sees. The settle then lets the result reach the screen.
        val file = File.createTempFile("qrcode", ".png")
        ImageIO.write(image, "png", file)
        BarcodeReader.scanImage(file)
        host.settle()
    }

    /** From the device list to the QR scanner, the camera allowed. */
    private fun openScanner() {
        host.tap("addNewDeviceLayout")
        host.tap("wallet")
        host.tap("continueButton")
        // The camera prompt shows only while the permission is not yet granted, so it is answered
        // only when asked.
        if (asksPermission()) host.permission(true)
    }

    /** Scans [uuid] and names the wallet [name] (after a too short name). */
    private fun addWallet(uuid: String, name: String) {
        openScanner()
        showQr(uuid)
        until("QR success") { shows(R.string.qr_success_title) }
        until("name screen") { host.find("deviceName") != null }
        // "ab" is two characters, one short of the minimum, so the save is refused with the
        // short-name error before the real name is typed.
        host.type("deviceName", "ab")
        host.tap("saveButton")
        assertEquals(text(R.string.device_name_is_short), (host.find("deviceName") as TextView).error.toString())
        host.type("deviceName", name)
        host.tap("saveButton")
    }

    @Test
    fun deviceListFromServerAndDatabase() {
        start()
        // The server returns the account's devices in this order, and the list keeps it.
        assertEquals(listOf("My Wallet", "Travel Wallet"), names())
        // Every return to the list loads it again (server list stored again in the database).
        host.tap("addNewDeviceLayout")
        host.back()
        until("list again") { host.find("Travel Wallet") != null }
        assertEquals(listOf("My Wallet", "Travel Wallet"), names())
        host.tap("Travel Wallet")
        until("connection") { host.top is ConnectionActivity }
        // Tapping a row makes it the selected device. "d-101" is the server id of "Travel Wallet".
        assertEquals("d-101", selected()!!.id)
    }

    @Test
    fun renameNeedsThreeCharactersAndDeleteUnassigns() {
        start()
        rowMenu("Travel Wallet", text(R.string.menu_title_rename))
        // The rename dialog also refuses two characters, but it shows the required-name message,
        // not the short-name one.
        host.type("editTextNewName", "ab")
        host.tap(text(R.string.button_save))
        assertEquals(text(R.string.device_name_is_required), (host.find("editTextNewName") as TextView).error.toString())
        host.type("editTextNewName", "Daily")
        host.tap(text(R.string.button_save))
        until("renamed") { host.find("Daily") != null }
        // The new name is sent to the server, not only shown in the list.
        assertEquals("Daily", backend.devicesOf("anna@example.com").single { it.id == "d-101" }.name)
        rowMenu("Daily", text(R.string.menu_title_delete))
        host.tap(text(R.string.dialog_button_yes))
        until("deleted") { host.find("Daily") == null }
        // Deleting removes "d-101" on the server and leaves only "d-100", "My Wallet".
        assertEquals(listOf("d-100"), backend.devicesOf("anna@example.com").map { it.id })
        assertEquals(listOf("My Wallet"), names())
    }

    @Test
    fun addWalletByQrThenCancelTheTutorial() {
        start()
        // The server records the scanned wallet as a new device with id "d-300". The app selects
        // it and opens the tutorial.
        addWallet("3f9a7c15-d2e8-4b60-91a7-c5e3f8b0d443", "Office")
        until("tutorial") { host.top is TutorialActivity }
        assertEquals("Office", backend.devicesOf("anna@example.com").single { it.id == "d-300" }.name)
        assertEquals("d-300", selected()!!.id)
        // Cancelling the tutorial clears the selected device.
        host.back()
        until("device list") { host.top is ManageDeviceActivity }
        assertNull(selected())
        until("devices") { host.find("Office") != null }
    }

    @Test
    fun qrScanRejectsOtherCodesAndTakenWallets() {
        start()
        openScanner()
        // A code that is not a wallet id leads to the failed page. Try again returns to the
        // scanner.
        showQr("https://example.com/not-a-wallet")
        until("QR failed") { shows(R.string.qr_failed_title) }
        host.tap("tryAgainButton")
        // A wallet of another account.
        showQr("b7e41d22-6c08-4a93-8f15-0e9d2c4b6a32")
        until("name screen") { host.find("deviceName") != null }
        host.type("deviceName", "Ben's")
        host.tap("saveButton")
        dialog(R.string.dialog_content_this_wallet_connect_to_another_account)
        until("device list") { host.find("addNewDeviceLayout") != null }
        // A wallet already on this account.
        openScanner()
        showQr("5a1d0c3e-7b42-4f0e-9c61-2d8e4b7a9f10")
        until("name screen") { host.find("deviceName") != null }
        host.type("deviceName", "Again")
        host.tap("saveButton")
        dialog(R.string.dialog_content_this_wallet_connect_to_my_account)
        until("device list") { host.find("addNewDeviceLayout") != null }
        assertEquals("My Wallet", backend.devicesOf("anna@example.com").single { it.id == "d-100" }.name)
        // The list loads again and takes a rename.
        until("list loaded") { host.find("progressBar") == null }
        rowMenu("Travel Wallet", text(R.string.menu_title_rename))
        until("rename dialog") { host.find("editTextNewName") != null }
        host.tap(text(R.string.dialog_button_cancel))
        // Back works again after the dialogs: it leaves the device list.
        host.back()
        assertTrue(host.top !is ManageDeviceActivity)
    }

    @Test
    fun addPassportCoverRenameAndDeleteIt() {
        start()
        val adapter = host.app.getSystemService(BluetoothManager::class.java).adapter
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON)
        // A passport cover near the phone advertises its alert service.
        val alert = UUID.fromString(PassportCoverGattCharacteristics.ALERT_NOTIFY)
        // Builds an advertisement: a flags structure (length 2, type 1, value 6), then a length-17
        // structure of type 7, a complete list of 128-bit service UUIDs. Its 1 type byte plus 16
        // UUID bytes make 17. The UUID is laid out little-endian, with the low 64 bits first and
        // then the high 64 bits.
        val record = byteArrayOf(2, 1, 6, 17, 7) + ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(alert.leastSignificantBits).putLong(alert.mostSignificantBits).array()
        // The scanner reports that advertisement from the given address with an RSSI of -60.
        shadowOf(adapter.bluetoothLeScanner).addScanResult(
            ScanResult(adapter.getRemoteDevice("C0:7E:12:34:56:78"), ScanRecord.parseFromBytes(record), -60, System.nanoTime()))
        host.tap("addNewDeviceLayout")
        host.tap("passport")
        host.tap("buttonContinue")
        until("cover found") { host.find(text(R.string.passport_cover_label)) != null }
        host.tap(text(R.string.passport_cover_label))
        until("device list with the cover") { host.find(text(R.string.passport_cover_label)) != null && host.find("addNewDeviceLayout") != null }
        assertEquals(listOf("My Wallet", "Travel Wallet", text(R.string.passport_cover_label)), names())
        // Reads the stored covers from the database on the io scheduler and blocks. single() fails
        // unless exactly one cover is stored.
        val stored = VoltermanDatabase.getInstance(host.app).deviceDao().getPCDevices("2").subscribeOn(Schedulers.io()).blockingGet().single()
        assertEquals("C0:7E:12:34:56:78", stored.macAddress)
        // Known covers are not offered again.
        host.tap("addNewDeviceLayout")
        host.tap("passport")
        host.tap("buttonContinue")
        // The same advertisement is still reported, so waiting 1500 ms without a row shows that a
        // stored cover is left out of the scan results.
        host.settle(1500)
        assertNull(host.find(text(R.string.passport_cover_label)))
        // Three backs return through the add-device screens to the device list.
        host.back(); host.back(); host.back()
        // Renamed and deleted in the database.
        until("list") { host.find("addNewDeviceLayout") != null }
        rowMenu(text(R.string.passport_cover_label), text(R.string.menu_title_rename))
        host.type("editTextNewName", "Blue cover")
        host.tap(text(R.string.button_save))
        until("renamed") { host.find("Blue cover") != null }
        rowMenu("Blue cover", text(R.string.menu_title_delete))
        host.tap(text(R.string.dialog_button_yes))
        until("deleted") { host.find("Blue cover") == null }
        // Deleting the cover in the list removes it from the database too.
        assertTrue(VoltermanDatabase.getInstance(host.app).deviceDao().getPCDevices("2").subscribeOn(Schedulers.io()).blockingGet().isEmpty())
    }

    @Test
    fun logOutFromTheMenu() {
        start()
        // Waits until the push token is registered, so its removal by the log out can be seen.
        until("push token") { backend.pushToken("anna@example.com") != null }
        assertTrue(host.tap("menu_item_logout"))
        host.tap(text(R.string.dialog_button_yes))
        until("log in") { host.top is AuthenticationActivity }
        // Logging out removes the token on the server and ends the stored login.
        assertNull(backend.pushToken("anna@example.com"))
        assertFalse(VoltermanUtils.isUserLoggedIn(host.app))
    }

    /** Logs out from the last row of the dashboard's settings drawer. */
    private fun logOutFromSettings() {
        host.tap("settingsIconView")
        until("settings") { host.find(text(R.string.settings_item_logout)) != null }
        host.tap(text(R.string.settings_item_logout))
        host.tap(text(R.string.dialog_button_yes))
        until("log in") { host.top is AuthenticationActivity }
    }

    /** Logs in again (location allowed before) and links "My Wallet". */
    private fun linkAgain() {
        // Location was allowed in the first session, so no permission prompt is expected on this
        // path.
        host.type("emailAddressLogin", "anna@example.com")
        host.type("passwordLogin", "secret12")
        host.tap("loginButton")
        until("devices") { host.top is ManageDeviceActivity && host.find("My Wallet") != null }
        host.tap("My Wallet")
        until("dashboard") { host.top is DashboardActivity && host.find("Connected") != null }
    }

    /**
     * The h1000dp qualifier gives the screen a height of 1000 dp, so the dashboard keeps this
     * height for the whole test.
     */
    @Test
    @Config(qualifiers = "h1000dp")
    fun logOutFromTheSettingsEndsTheLinkAndItsSearchButNotTheNextAlarm() {
        // The installed wallet has the address and id of "My Wallet", so tapping that row links to
        // it. The finally block closes it even when a step fails.
        val wallet = Wallet(RuntimeEnvironment.getApplication(), "5A:1D:0C:3E:7B:42", "5a1d0c3e-7b42-4f0e-9c61-2d8e4b7a9f10").install()
        try {
            start()
            host.tap("My Wallet")
            until("dashboard") { host.top is DashboardActivity && host.find("Connected") != null }
            logOutFromSettings()
            // After that log out, a link lost later still raises the alarm.
            linkAgain()
            // Taking the wallet out of range loses the link, which raises the alarm screen even
            // though there was an earlier log out.
            wallet.inRange = false
            until("alarm") { host.top is AlarmRingingActivity }
            host.tap("alarmRingBack")
            // After the alarm is dismissed the app searches for the wallet, which the repository
            // shows as DeviceNotFound.
            until("not found") { VoltermanRepository.getInstance().connectionState.value == ConnectionStateModel.DeviceNotFound }
            // Logged out while the wallet is searched for, the search ends.
            logOutFromSettings()
            // After a further 12 seconds the state must be Disconnected, so the search ended with
            // the log out and did not restart.
            host.settle(12000)
            assertEquals(ConnectionStateModel.Disconnected, VoltermanRepository.getInstance().connectionState.value)
        } finally {
            wallet.close()
        }
    }

    @Test
    fun deletingTheSelectedDeviceLogsOut() {
        val wallet = Wallet(RuntimeEnvironment.getApplication(), "5A:1D:0C:3E:7B:42", "5a1d0c3e-7b42-4f0e-9c61-2d8e4b7a9f10").install()
        try {
            start()
            host.tap("My Wallet")
            until("dashboard") { host.top is DashboardActivity && host.find("Connected") != null }
            host.tap("settingsIconView")
            until("settings") { host.find(text(R.string.settings_item_manage_devices)) != null }
            host.tap(text(R.string.settings_item_manage_devices))
            until("device list from settings") { host.top is ManageDeviceActivity && host.find("My Wallet") != null }
            // When the list is opened from the dashboard settings, its menu hides the log out
            // item.
            assertFalse(shadowOf(host.top).optionsMenu.findItem(R.id.menu_item_logout).isVisible)
            rowMenu("My Wallet", text(R.string.menu_title_delete))
            host.tap(text(R.string.dialog_button_yes))
            until("log in") { host.top is AuthenticationActivity }
            // Deleting the selected device removes it on the server and also logs out, clearing
            // the push token and the stored login.
            assertNull(backend.devicesOf("anna@example.com").find { it.id == "d-100" })
            assertNull(backend.pushToken("anna@example.com"))
            assertFalse(VoltermanUtils.isUserLoggedIn(host.app))
        } finally {
            wallet.close()
        }
    }

    @Test
    fun tutorialPagesLeadToTheConnection() {
        start()
        addWallet("3f9a7c15-d2e8-4b60-91a7-c5e3f8b0d443", "Office")
        until("tutorial") { host.top is TutorialActivity }
        // Each tutorial page is awaited by its continue button before that button is tapped, and
        // the four pages are passed in order.
        host.tap("tutorialStartContinue")
        until("turn on page") { host.find("tutorialTurnOnContinue") != null }
        host.tap("tutorialTurnOnContinue")
        until("wait page") { host.find("tutorialWaitTurnOnContinue") != null }
        host.tap("tutorialWaitTurnOnContinue")
        until("GPS page") { host.find("tutorialGPSContinue") != null }
        host.tap("tutorialGPSContinue")
        until("connection") { host.top is ConnectionActivity }
        // The connection screen is told that the device is new, and the wallet just added stays
        // selected.
        assertTrue((host.top as ConnectionActivity).intent.getBooleanExtra("isNewDevice", false))
        assertEquals("d-300", selected()!!.id)
    }
}
