package com.galtario.volterman2.media

import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galtario.volterman2.DialogActivity
import com.galtario.volterman2.R
import com.galtario.volterman2.camera.CameraActivity
import com.galtario.volterman2.dashboard.DashboardActivity
import com.galtario.volterman2.memory.MemoryActivity
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.AppTest
import standin.Wallet
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.random.Random

/** Camera and memory from the launcher: the server's lost-mode photos, the wallet's photos
 *  and storage over its hotspot. */
class CameraMemoryTest : AppTest() {
    private lateinit var wallet: Wallet

    /** The wallet frees its port 8080 for the next test's wallet. */
    @After
    fun closeWallet() = wallet.close()

    /** Lets the app run until [done], at most [ms]. */
    private fun until(ms: Long = 20000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!done() && System.currentTimeMillis() < end) host.settle(200)
        assertTrue("timed out on " + host.screen(), done())
    }

    private fun string(id: Int) = host.app.getString(id)

    /** The last transfer has ended: the wallet's hotspot is off again and the app has asked for
     *  the status since, as before the user's next transfer. */
    private fun hotspotOff() = until {
        !wallet.hotspot && synchronized(wallet.received) {
            wallet.received.indexOfLast { it.startsWith("50:") } > wallet.received.indexOfLast { it.startsWith("61:") }
        }
    }.also { host.settle(500) }

    private fun shown(id: String): List<View> {
        val key = host.app.resources.getIdentifier(id, "id", host.app.packageName)
        fun walk(v: View): List<View> = if (!v.isShown) emptyList() else
            listOfNotNull(v.takeIf { it.id == key }) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { walk(g.getChildAt(it)) } } ?: emptyList())
        return walk(host.top!!.window.decorView)
    }

    private fun texts(id: String) = shown(id).map { (it as TextView).text.toString() }

    private fun count(list: String) = (host.find(list) as RecyclerView).adapter!!.itemCount

    /** Logs in as Anna, connects to "My Wallet" and opens a page of the dashboard. */
    private fun open(page: String, before: () -> Unit = {}) {
        wallet = Wallet(RuntimeEnvironment.getApplication(), "5A:1D:0C:3E:7B:42", "5a1d0c3e-7b42-4f0e-9c61-2d8e4b7a9f10").install()
        boot()
        logIn()
        until { host.permission(true); host.find("My Wallet") != null }
        host.tap("My Wallet")
        until { host.top is DashboardActivity && host.find("Connected") != null }
        before()
        // The dashboard's first-run hints take the taps until the user skips them.
        until { skipHints(); host.tap(page); host.top !is DashboardActivity }
    }

    private fun skipHints() {
        fun walk(v: View): List<View> = if (!v.isShown) emptyList() else
            listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { walk(g.getChildAt(it)) } } ?: emptyList())
        walk(host.top!!.window.decorView).filter { it.id != View.NO_ID }
            .mapNotNull { runCatching { host.app.resources.getResourceEntryName(it.id) }.getOrNull() }.filter { it.endsWith("SkipButton") }
            .forEach { host.tap(it) }
    }

    private fun openCamera() {
        open("camera")
        until { host.top is CameraActivity && texts("textViewLostModeImageCount") == listOf("3") }
    }

    /** The wallet is opened: the app offers its photos, the user views them and they download. */
    private fun downloadWalletPhotos() {
        wallet.send("75:1")
        until { host.top is DialogActivity }
        host.tap(string(R.string.notification_action_view_images))
        until { host.top is CameraActivity && host.find(string(R.string.title_page_camera_local_photos)) != null &&
            host.find("images") != null && count("images") == 3 }
    }

    private fun day(file: File) =
        SimpleDateFormat("dd MMMM yyyy", Locale.ENGLISH).format(Date(file.nameWithoutExtension.toLong()))

    /** The sheet the app opened for sharing, and the intent it shares. */
    private fun shared(): Intent {
        val chooser = host.outside.last().second
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    @Suppress("DEPRECATION")
    private fun bytes(uri: Uri) = host.app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }

    @Test
    fun cameraGroupsTheServersAndTheWalletsPhotosByDate() {
        openCamera()
        // The server's keys are MM/dd/yyyy days: 05/14/2024 with two photos, 06/02/2024 with one.
        assertEquals(listOf("14 May 2024", "02 June 2024"), texts("textViewDate"))
        assertEquals(listOf("0"), texts("textViewLocalModeImageCount"))

        downloadWalletPhotos()
        until { shown("image").all { (it as ImageView).drawable != null } }
        host.back()
        // The wallet's three photos (three and one days ago), kept on the phone in one folder per
        // day, the newest day first.
        val days = wallet.photos.walk().filter { it.isFile }.sortedBy { it.name }.map { day(it) }.toList()
        until { texts("textViewLocalModeImageCount") == listOf("3") }
        assertEquals(days.distinct().reversed(), texts("textViewDateLocalPhoto"))
        host.tap(days.last())
        until { host.find("images") != null && count("images") == days.count { it == days.last() } }
        // The hotspot went off again after the transfer.
        assertEquals(false, wallet.hotspot)
    }

    @Test
    fun aPhotoIsViewedFullScreenSavedSharedAndDeleted() {
        openCamera()
        host.tap("14 May 2024")
        until { host.find("images") != null && count("images") == 2 }
        host.tap("image")
        assertEquals("14 May 2024", (host.find("displayDate") as TextView).text.toString())

        host.tap("download")
        host.permission(true)
        until { shadowOf(host.app.contentResolver).insertStatements.any { it.uri == MediaStore.Images.Media.EXTERNAL_CONTENT_URI } }
        until { org.robolectric.shadows.ShadowToast.getTextOfLatestToast() == string(R.string.toast_images_saved_gallery) }

        host.tap("image")
        host.tap("share")
        host.permission(true)
        until { host.outside.any { it.second.action == Intent.ACTION_CHOOSER } }
        assertEquals(Intent.ACTION_SEND, shared().action)

        host.tap("image")
        host.tap("delete")
        host.tap(string(R.string.yes))
        until { count("images") == 1 }
        assertEquals(listOf("i-1002", "i-1003"), backend.imagesOf("d-100").map { it.id })

        // Downloading with no photo selected says so, and the loading ends.
        host.tap("menu_item_select")
        host.tap("menu_item_download")
        host.permission(true)
        until { host.find(string(R.string.dialog_content_lost_mode_delete_error)) != null }
        host.tap("md_button_positive")
        assertEquals(null, host.find("progressBar"))
    }

    @Test
    fun deletingSelectedPhotosSendsTheirIdsOrDeletesTheirFiles() {
        openCamera()
        host.tap("14 May 2024")
        until { host.find("images") != null && count("images") == 2 }
        host.tap("image", long = true)
        host.tap("menu_item_select_all")
        host.tap("menu_item_delete")
        host.tap(string(R.string.yes))
        // Both ids, taken from the photos' URLs; the emptied gallery closes.
        until { host.find("images") == null && texts("textViewDate") == listOf("02 June 2024") }
        assertEquals(listOf("i-1003"), backend.imagesOf("d-100").map { it.id })

        downloadWalletPhotos()
        fun kept() = host.app.getDir("LocalPhotos", 0).walk().count { it.isFile }
        assertEquals(3, kept())
        host.tap("image", long = true)
        host.tap("menu_item_delete")
        host.tap(string(R.string.yes))
        host.permission(true)
        until { count("images") == 2 }
        assertEquals(2, kept())
    }

    /** A lost-mode push of [folder]'s photos arrives and the user views them. */
    private fun push(folder: String) {
        (host.service("VoltermanMessagingService") as com.google.firebase.messaging.FirebaseMessagingService)
            .onMessageReceived(com.google.firebase.messaging.RemoteMessage.Builder("standin").addData("title", "Wallet")
                .addData("message", "New photos").addData("data", """{"deviceId":"d-100","folder":"$folder"}""").build())
        until { host.top is DialogActivity }
        host.tap(string(R.string.notification_action_view_images))
    }

    @Test
    fun aLostModePushOpensThatDaysPhotosOnce() {
        openCamera()
        push("05/14/2024")
        until { host.top is CameraActivity && host.find("images") != null && count("images") == 2 }
        // Each photo loads: its URL carries the access token the image server asks for.
        until { shown("image").size == 2 && shown("image").all { (it as ImageView).drawable != null } }
        // A second push over the open gallery opens its own day.
        push("06/02/2024")
        until { host.top is CameraActivity && host.find("images") != null && count("images") == 1 }
        // Opened again later, the camera shows its groups, not that push's day.
        host.back()
        host.back()
        until { host.top is DashboardActivity }
        until { skipHints(); host.tap("camera"); host.top is CameraActivity }
        until { host.top is CameraActivity && texts("textViewLostModeImageCount") == listOf("3") }
        host.settle(1000)
        assertEquals(null, host.find("images"))
        // A push of a day the server no longer has photos of leaves the camera on its groups.
        push("12/01/2026")
        host.settle(2000)
        assertEquals(null, host.find("images"))
        assertEquals(listOf("3"), texts("textViewLostModeImageCount"))
    }

    @Test
    fun theCameraSaysWhenOffline() {
        open("camera") { System.setProperty("http.proxyPort", "1") }
        until { host.find(string(R.string.error_no_internet)) != null }
        host.tap(string(R.string.dialog_button_ok))
        System.setProperty("http.proxyPort", backend.baseUrl.substringAfterLast(':').trim('/'))
    }

    @Test
    fun memoryBrowsesCreatesDeletesAndTransfersFiles() {
        open("memory")
        until { host.top is MemoryActivity && texts("fileName") == listOf("Documents", "Music", "Pictures", "readme.txt") }

        host.tap("bottomIcon")
        host.tap("newFolder")
        host.type("md_input_message", "Trips")
        host.tap(string(R.string.dialog_button_create))
        until { "Trips" in texts("fileName") }
        assertTrue(File(wallet.memory, "Trips").isDirectory)

        host.tap("menu_item_select")
        host.tap("Music")
        host.tap("menu_item_delete")
        host.tap(string(R.string.yes))
        until { "Music" !in texts("fileName") }
        assertTrue(!File(wallet.memory, "Music").exists())

        // Upload a picked file into the root folder.
        val content = Random.nextBytes(5000)
        val picked = File(createTempDir("picked"), "scan.jpg").apply { writeBytes(content) }
        host.tap("bottomIcon")
        host.tap("uploadImage")
        host.permission(true)
        host.result(android.app.Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        until { "scan.jpg" in texts("fileName") }
        assertArrayEquals(content, File(wallet.memory, "scan.jpg").readBytes())

        // Download it back into Downloads: not without the storage permission.
        hotspotOff()
        @Suppress("DEPRECATION")
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        host.tap("menu_item_select")
        host.tap("scan.jpg")
        host.tap("menu_item_download")
        host.permission(false)
        host.settle(3000)
        assertTrue(!File(downloads, "scan.jpg").exists() && !wallet.hotspot)
        host.tap("menu_item_download")
        host.permission(true)
        until { host.find(string(R.string.dialog_content_memory_download_images)) != null }
        until { File(downloads, "scan.jpg").length() == 5000L }
        assertArrayEquals(content, File(downloads, "scan.jpg").readBytes())
        host.tap(string(R.string.dialog_button_ok))

        // Share it: the other app reads the same bytes.
        hotspotOff()
        host.tap("menu_item_select")
        host.tap("scan.jpg")
        host.tap("menu_item_share")
        host.permission(true)
        until { host.outside.any { it.second.action == Intent.ACTION_CHOOSER } }
        @Suppress("DEPRECATION")
        assertArrayEquals(content, bytes(shared().getParcelableExtra(Intent.EXTRA_STREAM)!!))

        // Open it in a viewer.
        hotspotOff()
        host.tap("scan.jpg")
        host.tap(string(R.string.yes))
        until { host.outside.any { it.second.action == Intent.ACTION_VIEW } }
        val view = host.outside.last { it.second.action == Intent.ACTION_VIEW }.second
        assertEquals("image/jpeg", view.type)
        assertArrayEquals(content, bytes(view.data!!))
    }

    @Test
    fun memoryListsEachFolderAndSaysWhenAFolderExists() {
        open("memory")
        until { host.top is MemoryActivity && "Documents" in texts("fileName") }
        host.tap("Documents")
        until { texts("fileName") == listOf("contacts.csv", "notes.txt") }
        assertEquals("Documents", (host.find("toolbar") as androidx.appcompat.widget.Toolbar).title.toString())
        assertEquals(listOf("40 B", "47 B"), texts("fileSize"))
        assertEquals("70:/Documents", wallet.received.last { it.startsWith("70:") })

        host.tap("bottomIcon")
        host.tap("newFolder")
        host.type("md_input_message", "notes.txt")
        host.tap(string(R.string.dialog_button_create))
        until { host.find(string(R.string.dialog_content_folder_already_exist)) != null }
        host.tap(string(R.string.dialog_button_ok))

        // A picked file whose name has a space is uploaded into this folder under its name.
        val picked = File(createTempDir("picked"), "my notes.txt").apply { writeText("Call Ben.") }
        host.tap("bottomIcon")
        host.tap("uploadImage")
        host.permission(true)
        host.result(android.app.Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        until { "my notes.txt" in texts("fileName") }
        assertEquals("Call Ben.", File(wallet.memory, "Documents/my notes.txt").readText())
        hotspotOff()

        // Back from a folder inside it, a hint shows once; not again when the app comes back.
        host.tap("bottomIcon")
        host.tap("newFolder")
        host.type("md_input_message", "Trips")
        host.tap(string(R.string.dialog_button_create))
        until { "Trips" in texts("fileName") }
        host.tap("Trips")
        until { (host.find("toolbar") as androidx.appcompat.widget.Toolbar).title.toString() == "Trips" }
        host.back()
        until { "notes.txt" in texts("fileName") }
        assertEquals(string(R.string.toast_memory_long_press), org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        val toasts = org.robolectric.shadows.ShadowToast.shownToastCount()
        host.home()
        host.launcher()
        assertEquals(toasts, org.robolectric.shadows.ShadowToast.shownToastCount())

        host.back()
        until { texts("fileName") == listOf("Documents", "Music", "Pictures", "readme.txt") }
        assertEquals(string(R.string.title_page_memory), (host.find("toolbar") as androidx.appcompat.widget.Toolbar).title.toString())
        // Opened again later, it lists the root and tells of no old answer of the wallet.
        host.back()
        until { host.top is DashboardActivity }
        until { skipHints(); host.tap("memory"); host.top is MemoryActivity }
        until { host.top is MemoryActivity && texts("fileName") == listOf("Documents", "Music", "Pictures", "readme.txt") }
        host.settle(1000)
        assertEquals(null, host.find(string(R.string.dialog_content_folder_already_exist)))
    }
}
