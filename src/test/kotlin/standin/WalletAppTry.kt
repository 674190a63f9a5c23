package standin

import android.Manifest
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import com.galtario.volterman2.VoltermanRepository
import com.galtario.volterman2.VoltermanService
import com.galtario.volterman2.bluetooth.BluetoothWalletService
import com.galtario.volterman2.fileTransfer.FileTransferProgress
import com.galtario.volterman2.fileTransfer.FileTransferRequest
import com.galtario.volterman2.fileTransfer.FileTransferWrapper
import com.galtario.volterman2.model.DeviceModel
import com.galtario.volterman2.utils.BatteryInfoChecker
import com.galtario.volterman2.utils.DeviceVersionChecker
import com.galtario.volterman2.utils.FileServer
import com.galtario.volterman2.utils.VoltermanUtils
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.Config(application = android.app.Application::class)
class WalletAppTry {
    val MAC = "5A:1D:0C:3E:7B:42"
    val ID = "5a1d0c3e-7b42-4f0e-9c61-2d8e4b7a9f10"
    val app = RuntimeEnvironment.getApplication()
    lateinit var wallet: Wallet
    val device = DeviceModel(id = "d-100", uuid = ID, phone = "+15550100", name = "My Wallet", type = "1", macAddress = MAC, wifiAddress = "5A:1D:0C:3E:7B:43")

    @After fun after() { wallet.close() }

    fun settle(ms: Long, until: () -> Boolean = { false }) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end && !until()) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun <T : Service> service(c: Class<T>): ServiceController<T> {
        val controller = Robolectric.buildService(c)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Intent(app, c), ComponentName(app, c), controller.get().onBind(Intent()))
        return controller
    }

    @Test fun chain() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        VoltermanUtils.setSelectedDevice(device, app)
        wallet = Wallet(app, MAC, ID).install()
        wallet.updateCode = 32
        val repo = VoltermanRepository.getInstance()
        val bws = service(BluetoothWalletService::class.java).create()
        val vs = service(VoltermanService::class.java).create()
        bws.startCommand(0, 1)
        vs.startCommand(0, 1)
        settle(500)
        println("conn before: ${repo.connectionState.value}")
        vs.get().connectToDevice()
        settle(8000) { repo.deviceState.value != null && repo.batteryState.value != null }
        println("conn: ${repo.connectionState.value} state ${repo.deviceState.value} battery ${repo.batteryState.value}")
        vs.get().toggleAlarmMode(); settle(1500) { repo.deviceState.value?.isAlarmModeEnabled == true }
        println("alarm mode: ${repo.deviceState.value} wallet ${wallet.alarmMode}")
        var bal: String? = null
        repo.balanceInfo.subscribe { bal = it.balance }
        vs.get().loadBalanceInfo(); settle(1500) { bal != null }
        println("balance $bal")
        val acks = CopyOnWriteArrayList<String>()
        repo.okResponseCodes.subscribe { acks.add("${it.command}:${it.code}") }
        // transfer
        for (round in 1..2) {
            val states = CopyOnWriteArrayList<FileTransferProgress>()
            val d = FileTransferWrapper.start(FileTransferRequest.DownloadLocalFiles(app)).subscribe({ states.add(it) }, { states.add(FileTransferProgress.Error("rx $it")) })
            settle(20000) { states.any { it is FileTransferProgress.Transferred || it is FileTransferProgress.Error } }
            println("round $round: $states files=${(states.lastOrNull() as? FileTransferProgress.Transferred)?.files?.map { it.name + ":" + it.length() }}")
            settle(2500)
            println("after round $round: hotspot=${wallet.hotspot} joined=${wallet.joined} acks=$acks")
        }
        for (req in listOf(FileTransferRequest.DownloadFiles(app, arrayOf("//readme.txt", "/Documents/notes.txt")),
                FileTransferRequest.DownloadFiles(app, arrayOf("/nothing.txt")),
                FileTransferRequest.UploadFile(app, "/Documents", "new.txt", File(app.filesDir, "new.txt").apply { writeText("new file") }),
                FileTransferRequest.UploadFile(app, "/Documents", "new.txt", File(app.filesDir, "new.txt")),
                FileTransferRequest.UploadFirmwareUpdate(app, File(app.filesDir, "fw.apk").apply { writeBytes(ByteArray(5000) { it.toByte() }) }))) {
            val states = CopyOnWriteArrayList<FileTransferProgress>()
            FileTransferWrapper.start(req).subscribe({ states.add(it) }, { states.add(FileTransferProgress.Error("rx $it")) })
            settle(20000) { states.any { it is FileTransferProgress.Transferred || it is FileTransferProgress.Error } }
            println("$req: ${states.map { it.javaClass.simpleName + (if (it is FileTransferProgress.Error) it.message else "") }} files=${(states.lastOrNull() as? FileTransferProgress.Transferred)?.files?.map { it.name + ":" + it.length() }}")
            settle(2500)
            println("   hotspot=${wallet.hotspot} joined=${wallet.joined} linked=${wallet.linked} conn=${repo.connectionState.value} code=${wallet.code}")
        }
        println("files: " + wallet.memory.walk().toList())
        settle(6000) { repo.isConnected() }
        // link loss
        val seen = CopyOnWriteArrayList<Any>(); repo.connectionState.subscribe { seen.add(it) }
        wallet.dropLink()
        settle(1500)
        println("after drop: ${repo.connectionState.value}")
        settle(6000) { repo.isConnected() }
        println("reconnected: ${repo.connectionState.value} $seen")
    }

    @Test fun pairing() {
        wallet = Wallet(app, MAC, ID).install(bonded = false)
        val events = CopyOnWriteArrayList<String>()
        val bt = me.aflak.bluetooth.Bluetooth(app, java.util.UUID.fromString(ID))
        bt.setDiscoveryCallback(object : me.aflak.bluetooth.interfaces.DiscoveryCallback {
            override fun onDiscoveryStarted() { events.add("started") }
            override fun onDiscoveryFinished() { events.add("finished") }
            override fun onDeviceFound(d: android.bluetooth.BluetoothDevice?) { events.add("found ${d?.address}"); bt.stopScanning(); bt.pair(d) }
            override fun onDevicePaired(d: android.bluetooth.BluetoothDevice?) { events.add("paired") }
            override fun onDeviceUnpaired(d: android.bluetooth.BluetoothDevice?) { events.add("unpaired") }
            override fun onError(errorCode: Int) { events.add("error $errorCode") }
        })
        bt.onStart()
        println("paired before: " + com.galtario.volterman2.utils.CheckDevicePairing(app).isDevicePaired(device).blockingGet())
        bt.startScanning()
        settle(5000) { "paired" in events }
        println("events $events paired: " + com.galtario.volterman2.utils.CheckDevicePairing(app).isDevicePaired(device).blockingGet())
        wallet.unpair(); settle(500)
        println("after unpair: " + com.galtario.volterman2.utils.CheckDevicePairing(app).isDevicePaired(device).blockingGet() + " " + wallet.state())
    }

    @Test fun gatt() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        wallet = Wallet(app, MAC, ID).install()
        println("version: " + DeviceVersionChecker(app, device).getDeviceVersionCode().blockingFirst())
        wallet.code = 25
        println("version: " + DeviceVersionChecker(app, device).getDeviceVersionCode().blockingFirst())
        println("battery: " + BatteryInfoChecker(app, device).getBatteryInfo().blockingFirst())
        val apk = File(app.filesDir, "Volterman.apk").apply { writeBytes(ByteArray(24576) { (it * 7).toByte() }) }
        val sha = com.galtario.volterman2.utils.FirmwareUtils.sha1(apk.length().toString())!!
        println("upload while off: " + runCatching { com.galtario.volterman2.services.RequiredFirmwareUpgradeService(app).uploadNewVersion("127.0.0.1", sha, apk) { _, _ -> }.blockingFirst() })
        println("fileServer: " + FileServer(app, device).toggleFileServer().blockingFirst() + " hotspot=${wallet.hotspot} fs=${wallet.fileServer}")
        println("join: " + wallet.joinWifi() + " ssid " + (app.getSystemService(android.content.Context.WIFI_SERVICE) as android.net.wifi.WifiManager).connectionInfo.ssid)
        wallet.updateCode = 32; wallet.updateVersion = "3.2"
        println("upload wrong: " + runCatching { com.galtario.volterman2.services.RequiredFirmwareUpgradeService(app).uploadNewVersion("127.0.0.1", "x", apk) { _, _ -> }.blockingFirst() })
        var progress = 0L
        println("upload: " + runCatching { com.galtario.volterman2.services.RequiredFirmwareUpgradeService(app).uploadNewVersion("127.0.0.1", sha, apk) { c, _ -> progress = c }.blockingFirst() } + " progress $progress")
        Thread.sleep(1000)
        println(wallet.state())
    }
}
