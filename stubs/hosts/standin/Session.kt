// The start: runs the app under Robolectric (the phone's stand-in) from its manifest's launcher, with
// the stand-ins of stubs/ around it, and lets a person drive it with one command a line on standard
// input until its end. `help` lists the commands.
package standin

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.biometrics.BiometricPrompt
import android.hardware.fingerprint.FingerprintManager
import android.net.Uri
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import info.androidhive.barcode.BarcodeReader
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowFingerprintManager
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import kotlin.system.exitProcess

object Start {
    @JvmStatic
    fun main(args: Array<String>) {
        System.setProperty(Session.FLAG, "true")
        val result = JUnitCore.runClasses(Session::class.java)
        result.failures.forEach { println(it.trace) }
        // Robolectric leaves threads behind that would keep Maven waiting.
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Session {
    companion object {
        const val FLAG = "standin.session"
        const val HELP = """commands:
  screen                      the current activity, dialog, the texts and ids shown, notifications
  tap <id-name or text>       clicks a view, a popup or action-bar menu item, or a notification
                              (<id-name or text>#2 is the second of several, as `screen` lists them)
  longtap <id-name or text>   long-clicks a view
  hold <id-name> <ms>         touches a view and holds it for a while
  swipe <id-name> up|down|left|right   swipes across a list or pager
  choose <id-name> <entry>    picks an entry of a spinner
  type <id-name> <text>       puts text into a field
  back                        the back key
  home                        the home key: the app goes to the background
  launcher                    the app's icon in the launcher
  allow | deny                answers the newest permission request
  wait <ms>                   lets the app run for a while
  shot <file.png>             a screenshot of the current window
  qr <image file>             the camera sees this image (the QR scan screen decodes it)
  pick <file>                 picks this file in the system's file picker the app opened
  store <file>                puts a copy of this file in the phone's Download folder
  location <lat> <lng>        the phone's position
  finger [other | cancel]     on the fingerprint prompt: the enrolled finger, another finger, or cancel
  push <title>|<message>|<json>   a push message arrives (json: the "data" field)
  token <token>               Firebase hands the app a new push token
  activate <e-mail>           the backend: the account's activation link is followed
  walletat <lat> <lng>        the backend: the wallet reports this position now
  account <e-mail>            the backend: the account's devices, push token and received messages
  playupdate <version code>   the Play Store has this version (an update if above the installed one)
  cover <mac>                 a passport cover near the phone shows up in scans for its alert service
  wallet [help | <command>]   the wallet device: `wallet help` lists its commands, `wallet` its state
  quit                        ends (so does the end of input)"""
    }

    @Test
    fun run() {
        // Outside Start the property is unset, so a plain test run of this class returns at once
        // and passes without reading input or starting the backend.
        if (System.getProperty(FLAG) == null) return
        val backend = Backend().apply { start() }
        // The wallet of the backend's first device, bonded and in range before the app looks for it.
        val wallet = Wallet(RuntimeEnvironment.getApplication(), "5A:1D:0C:3E:7B:42", "5a1d0c3e-7b42-4f0e-9c61-2d8e4b7a9f10")
            .apply { updateCode = 32; updateVersion = "3.2"; install() }
        // The phone has a fingerprint sensor with one finger enrolled; the permissions to use it are
        // granted when the app is installed, as normal permissions are.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_BIOMETRIC, Manifest.permission.USE_FINGERPRINT)
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true)
        // The sensor values are fixed: the hardware is always reported present with exactly one
        // finger enrolled, whatever a real phone would report.
        Shadow.extract<ShadowFingerprintManager>(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager::class.java))
            .apply { setIsHardwareDetected(true); setDefaultFingerprints(1) }
        val host = AndroidHost().boot()
        println(host.screen())
        val input = System.`in`.bufferedReader()
        while (true) {
            print("> ")
            val line = input.readLine()?.trim() ?: break
            if (line.isEmpty()) continue
            val (cmd, rest) = line.split(Regex("\\s+"), 2).let { it[0] to it.getOrElse(1) { "" } }
            try {
                when (cmd) {
                    "screen" -> print(host.screen())
                    "tap", "longtap" -> if (!host.tap(rest, long = cmd == "longtap"))
                        println(if (host.find(rest) != null) "disabled: $rest" else "nothing to tap: $rest")
                    "hold" -> rest.split(" ").let {
                        if (!host.touch(it[0], ms = it.getOrNull(1)?.toLongOrNull() ?: 1000)) println("nothing to hold: ${it[0]}")
                    }
                    "swipe" -> rest.split(" ").let {
                        val (dx, dy) = when (it.getOrNull(1)) {
                            "up" -> 0f to -0.6f; "down" -> 0f to 0.6f; "left" -> -0.6f to 0f; else -> 0.6f to 0f
                        }
                        if (!host.touch(it[0], dx, dy)) println("nothing to swipe: ${it[0]}")
                    }
                    "choose" -> rest.split(" ", limit = 2).let {
                        if (!host.choose(it[0], it.getOrElse(1) { "" })) println("no such choice: $rest")
                    }
                    "type" -> rest.split(" ", limit = 2).let {
                        if (!host.type(it[0], it.getOrElse(1) { "" })) println("no field: ${it[0]}")
                    }
                    "back" -> host.back()
                    "home" -> host.home()
                    "launcher" -> host.launcher()
                    "allow" -> host.permission(true)
                    "deny" -> host.permission(false)
                    "wait" -> host.settle(rest.toLongOrNull() ?: 1000)
                    "shot" -> host.shot(File(rest)).also { println("saved $rest") }
                    "qr" -> BarcodeReader.scanImage(File(rest)).also { host.settle() }
                    "pick" -> host.result(Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(rest))))
                    "store" -> println("stored ${host.store(File(rest))}")
                    "location" -> rest.split(" ").let { host.location(it[0].toDouble(), it[1].toDouble()) }
                    "finger" -> if (ShadowBiometricPrompt.getCurrentPrompt() == null) println("no fingerprint prompt is shown") else {
                        when (rest) {
                            "other" -> ShadowBiometricPrompt.failCurrentSessionOnce().also { println("fingerprint prompt: not recognised") }
                            "cancel" -> ShadowBiometricPrompt.authenticateCurrentSessionWithError(
                                BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Fingerprint operation canceled by user.")
                            else -> ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
                        }
                        host.settle()
                    }
                    "push" -> rest.split("|", limit = 3).let {
                        (host.service("VoltermanMessagingService") as FirebaseMessagingService).onMessageReceived(
                            RemoteMessage.Builder("standin").addData("title", it[0]).addData("message", it[1])
                                .addData("data", it[2]).build())
                        host.settle()
                    }
                    "token" -> (host.service("VoltermanMessagingService") as FirebaseMessagingService)
                        .onNewToken(rest).also { host.settle() }
                    "activate" -> backend.activate(rest)
                    "walletat" -> rest.split(" ").let { backend.walletAt(it[0].toDouble(), it[1].toDouble()) }
                    "account" -> println(backend.account(rest)?.let { a ->
                        "${a.email} active=${a.active} pushToken=${a.pushToken} devices: " +
                            backend.devicesOf(a.email).joinToString { "${it.id} \"${it.name}\"" } +
                            backend.messages().filter { it.email == a.email }.joinToString("") { "\n  message \"${it.subject}\": ${it.body}" }
                    } ?: "no account: $rest")
                    "playupdate" -> (AppUpdateManagerFactory.create(host.app) as FakeAppUpdateManager).let { store ->
                        // The store offers only a version above the installed one.
                        val installed = host.app.packageManager.getPackageInfo(host.app.packageName, 0).longVersionCode
                        if (rest.toLong() > installed) store.setUpdateAvailable(rest.toInt())
                        else store.setUpdateNotAvailable().also { println("not newer than the installed $installed") }
                    }
                    "cover" -> {
                        val adapter = host.app.getSystemService(BluetoothManager::class.java).adapter
                        val alert = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb")
                        val record = byteArrayOf(2, 1, 6, 17, 7) + ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                            .putLong(alert.leastSignificantBits).putLong(alert.mostSignificantBits).array()
                        // The scan result carries a fixed signal strength of -60 and the current
                        // time, not measured values.
                        val result = ScanResult(adapter.getRemoteDevice(rest.uppercase()), ScanRecord.parseFromBytes(record), -60, System.nanoTime())
                        // Seen by the next scan, and by each running scan whose filters it matches.
                        shadowOf(adapter.bluetoothLeScanner).addScanResult(result)
                        ArrayList(shadowOf(adapter.bluetoothLeScanner).activeScans)
                            .filter { scan -> scan.scanFilters().isEmpty() || scan.scanFilters().any { it.matches(result) } }
                            .forEach { it.scanCallback()?.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
                        host.settle()
                    }
                    "wallet" -> println(wallet.command(rest))
                    "quit" -> break
                    else -> println(HELP)
                }
            } catch (e: Exception) {
                println("error: $e")
            }
        }
        backend.shutdown()
        wallet.close()
    }
}
