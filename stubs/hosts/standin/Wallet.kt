// A plain stand-in for the wallet device, not its real firmware. Over Robolectric's Bluetooth shadows it
// is a bonded device that answers the app's RFCOMM line protocol from its own state, shows up in BLE
// scans with its service uuid and answers the GATT reads; while its hotspot is on it serves the hotspot
// HTTP endpoints on 127.0.0.1:8080 over a temporary folder, and it sets the phone's Wi-Fi state that the
// app reads (SSID, DHCP gateway, network callbacks) as joining that hotspot would.
@file:Suppress("DEPRECATION")

package standin

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.DhcpInfo
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.SupplicantState
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothSocket
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWifiInfo
import java.awt.image.BufferedImage
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.PipedOutputStream
import java.math.BigDecimal
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.WeakHashMap
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

/**
 * Run side: `Wallet(app, mac, uuid).install()` before the app connects (mac and uuid of the selected
 * device, as the backend lists it), then [send] (an unprompted line such as "67:"), [dropLink],
 * [inRange], [unpair], [joinWifi]/[leaveWifi] (the user joins its Wi-Fi in the phone's settings), [takePhoto],
 * [command] (the start's `wallet ...` commands) and [close]. Tests read the state fields below and
 * [received] (every line the app sent).
 */
class Wallet(val app: Application, mac: String, val uuid: String, var code: Int = 31, var version: String = "3.1") {

    companion object {
        const val PORT = 8080
        private const val WIFI_NET_ID = 1
        const val HELP = """  wallet <code>:<data>        the wallet sends this line (e.g. 67:, 75:1, 80:1, 81:, 23:500)
  wallet drop                 the Bluetooth link is lost (it reconnects when the app scans again)
  wallet away | near          the wallet leaves / comes back into range (drops the link, stops showing up)
  wallet unpair               the user forgets it in the phone's Bluetooth settings (the app pairs it again)
  wallet code <n> [version]   its firmware code and version (a code below 30 sends the app to the upgrade)
  wallet update <n> <version> the firmware a valid upload installs
  wallet free <kb>            its free storage (an upload keeps only what fits)
  wallet battery <level> [state] [temp]   (state 2 charging, 1 not)
  wallet balance <amount>     its balance
  wallet join | leave         the phone joins / leaves its hotspot Wi-Fi, as a user in the settings
  wallet photo                its camera takes a photo
  wallet                      its state"""
    }

    val mac: String = mac.uppercase(Locale.ROOT)

    // ---- its state ----
    @Volatile var alarmMode = false
    @Volatile var lostMode = false
    @Volatile var charger = false
    @Volatile var airplaneMode = false
    @Volatile var hotspot = false
        private set
    @Volatile var fileServer = false
    @Volatile var ringing = false
    /** The phone's Wi-Fi P2P address while Wi-Fi Direct is on (command 73), else null. */
    @Volatile var wifiDirect: String? = null
    @Volatile var batteryLevel = 80
    @Volatile var batteryState = 1
    @Volatile var batteryTemp = 27
    @Volatile var hotspotName = "Volterman"
    @Volatile var hotspotPassword = "volterman1"
    /** MAC addresses of the devices on its hotspot. */
    val clients: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    @Volatile var balance: BigDecimal = BigDecimal("25.5")
    /** The data bundle (sizes in KB) bought with command 23, while it lasts. */
    class Bundle(var count: Int, val date: String, val total: Int)
    @Volatile var bundle: Bundle? = null
    var bundlePrice: BigDecimal = BigDecimal("10")
    /** When set, its answer to a bundle request (command 23), e.g. "103" or "500" (the operator refused / failed). */
    @Volatile var bundleReply: String? = null
    var bundleSize = 1024 * 1024
    /** Code and version a valid firmware upload installs (null: unchanged). */
    @Volatile var updateCode: Int? = null
    @Volatile var updateVersion: String? = null
    @Volatile var inRange = true
        set(value) { field = value; if (!value) dropLink() }
    var capacityKb = 8L * 1024 * 1024
    /** Every line the app sent to it, oldest first. */
    val received: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    val folder: File = Files.createTempDirectory("wallet").toFile()
    /** Its storage (command 70-72, downloadFile, sendFile). */
    val memory = File(folder, "memory")
    /** Its camera's photos, in dd-MMMM-yyyy folders, each named by its time in ms. */
    val photos = File(folder, "photos")
    val firmware = File(folder, "update/Volterman.apk")

    private val gson = Gson()
    private val adapter: BluetoothAdapter =
        (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    private lateinit var device: BluetoothDevice
    private val wifiManager = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
    private val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private var link: Link? = null
    private var server: HttpServer? = null
    @Volatile private var closed = false

    /** [bonded]: the phone is already paired with it; else the app finds and pairs it first. */
    fun install(bonded: Boolean = true): Wallet {
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON)
        device = adapter.getRemoteDevice(mac)
        shadowOf(device).setName(hotspotName)
        // It accepts the phone's pairing request.
        shadowOf(device).setCreatedBond(true)
        if (bonded) {
            shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
            shadowOf(adapter).setBondedDevices(adapter.bondedDevices + device)
        }
        shadowOf(device).setGattConnectionInterceptor { gatt -> answerGatt(gatt) }
        // The phone's Wi-Fi state, delivered at once to each receiver that registers for it.
        app.sendStickyBroadcast(Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE,
            if (wifiManager.isWifiEnabled) WifiManager.WIFI_STATE_ENABLED else WifiManager.WIFI_STATE_DISABLED))
        leaveWifi()
        seed()
        Thread({ while (!closed) { tick(); Thread.sleep(100) } }, "wallet").apply { isDaemon = true }.start()
        return this
    }

    fun close() {
        closed = true
        link?.drop()
        serve(false)
        folder.deleteRecursively()
    }

    /** Sends an unprompted line, e.g. "1:" ready, "67:" alarm, "75:0"/"75:1" opened, "80:1" charger,
     *  "81:" location request. False when the app is not linked. */
    fun send(line: String): Boolean {
        if (line.startsWith("80:")) charger = line.substringAfter(':').trim() == "1"
        val l = link?.takeIf { it.up && !it.dropped } ?: return false
        l.put(line)
        return true
    }

    @Volatile private var restartedAt = 0L

    /** It restarts (a few seconds without showing up); the link drops, hotspot and file server go off. */
    @Synchronized
    private fun restart() {
        restartedAt = System.currentTimeMillis()
        dropLink()
        setHotspot(false)
        fileServer = false
    }

    /** Link loss: the app's read fails as when the wallet goes out of range. */
    fun dropLink() {
        link?.drop()
    }

    val linked: Boolean get() = link?.let { it.up && !it.dropped && it.socket.isConnected } == true

    // ---- classic Bluetooth: discovery, pairing ----

    private var discoveryAt = 0L

    /** While the phone discovers, the system reports it (it is discoverable while in range). */
    private fun discoverable() {
        if (!adapter.isDiscovering) {
            discoveryAt = 0L
            return
        }
        val now = System.currentTimeMillis()
        if (discoveryAt == 0L) {
            discoveryAt = now
            app.sendBroadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED))
            if (inRange) app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_NAME, device.name).putExtra(BluetoothDevice.EXTRA_RSSI, (-55).toShort()))
        } else if (now - discoveryAt > 12_000) {
            adapter.cancelDiscovery()
            app.sendBroadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
        }
    }

    private fun announceBond(state: Int, previous: Int) {
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
            .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state).putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous))
    }

    /** Once the app's createBond went through, the phone lists it as paired and says so. */
    private fun paired() {
        if (device.bondState == BluetoothDevice.BOND_BONDED && device !in adapter.bondedDevices) {
            shadowOf(adapter).setBondedDevices(adapter.bondedDevices + device)
            announceBond(BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_BONDING)
        }
    }

    /** The user forgets it in the phone's Bluetooth settings: the bond and the link end. */
    fun unpair() {
        shadowOf(device).setBondState(BluetoothDevice.BOND_NONE)
        shadowOf(adapter).setBondedDevices(adapter.bondedDevices - device)
        announceBond(BluetoothDevice.BOND_NONE, BluetoothDevice.BOND_BONDED)
        dropLink()
    }

    // ---- classic Bluetooth (RFCOMM) ----

    /** The app's end of the RFCOMM socket: lines from the wallet wait in [lines]; a drop or the app's
     *  close makes the blocked read fail, as a real socket's would. */
    private inner class Link(val socket: BluetoothSocket) : InputStream() {
        private val lines = LinkedBlockingQueue<ByteArray>()
        private var current = ByteArray(0)
        private var pos = 0
        @Volatile var dropped = false
        @Volatile var up = false
        @Volatile var upAt = 0L
        @Volatile var readySent = false
        private val incoming = StringBuilder()

        fun put(line: String) {
            lines.put("$line\n".toByteArray())
        }

        fun drop() {
            dropped = true
        }

        override fun read(): Int {
            val b = ByteArray(1)
            return if (read(b, 0, 1) < 0) -1 else b[0].toInt() and 0xff
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            while (pos >= current.size) {
                if (dropped) throw IOException("bt socket closed, read return: -1")
                if (!socket.isConnected) throw IOException("socket closed")
                current = lines.poll(100, TimeUnit.MILLISECONDS) ?: continue
                pos = 0
            }
            val n = minOf(len, current.size - pos)
            System.arraycopy(current, pos, b, off, n)
            pos += n
            return n
        }

        override fun available() = current.size - pos

        /** What the app writes, one command a line. */
        val output = object : PipedOutputStream() {
            @Synchronized
            override fun write(b: Int) {
                if (dropped) throw IOException("Broken pipe")
                if (b == '\n'.code) {
                    val line = incoming.toString().trim()
                    incoming.setLength(0)
                    if (line.isNotEmpty()) answer(line)?.let { put(it) }
                } else incoming.append(b.toChar())
            }

            @Synchronized
            override fun write(b: ByteArray, off: Int, len: Int) {
                String(b, off, len, Charsets.UTF_8).forEach { write(it.code) }
            }

            override fun flush() {}
            override fun close() {}
        }
    }

    /** A fresh socket for the app's next connect (Robolectric hands out one socket for all devices). */
    private fun arm() {
        ShadowBluetoothDevice.reset()
        val socket = device.createRfcommSocketToServiceRecord(UUID.fromString(uuid))
        val l = Link(socket)
        val shadow = shadowOf(socket)
        ShadowBluetoothSocket::class.java.getDeclaredField("inputStream").apply { isAccessible = true }.set(shadow, l)
        shadow.setOutputStream(l.output)
        link = l
    }

    private fun on(flag: Boolean) = if (flag) 2 else 1

    /** The answer to one command line of the app, or null. */
    @Synchronized
    internal fun answer(line: String): String? {
        received.add(line)
        val cmd = line.substringBefore(':', "").toIntOrNull() ?: return null
        val data = line.substringAfter(':', "")
        fun ack(result: Int = 0) = "$cmd:$result"
        return when (cmd) {
            50 -> "50:$code|$version|${on(alarmMode)}|${if (charger) 1 else 0}|${on(airplaneMode)}|" +
                "${on(fileServer)}|${on(hotspot)}|${on(lostMode)}"
            51 -> "51:$batteryLevel|$batteryState|$batteryTemp"
            52, 53 -> { ringing = cmd == 52; ack() }
            54, 55 -> { charger = cmd == 54; ack() }
            56, 57 -> { alarmMode = cmd == 56; ack() }
            58, 59 -> { lostMode = cmd == 58; ack() }
            60, 61 -> { setHotspot(cmd == 60); ack() }
            62, 63 -> { airplaneMode = cmd == 62; ack() }
            64 -> "64:$hotspotName|$hotspotPassword|${synchronized(clients) { clients.joinToString(",") }}"
            65, 66 -> {
                if (data.isEmpty()) return ack(1)
                // The phone on its Wi-Fi loses it when the name or password changes.
                dropPhone()
                if (cmd == 65) hotspotName = data else hotspotPassword = data
                ack()
            }
            70 -> "70:" + gson.toJson(mapOf("f" to listing(data), "s" to freeKb()))
            71 -> {
                val dir = File(resolve(data.substringBefore('|')), data.substringAfter('|', ""))
                ack(if (dir.exists()) 1 else if (dir.mkdirs()) 0 else 2)
            }
            72 -> {
                val file = File(resolve(data.substringBefore('|')), data.substringAfter('|', ""))
                ack(if (file != memory && file.exists() && file.deleteRecursively()) 0 else 1)
            }
            73 -> { wifiDirect = data; ack() }
            74 -> { wifiDirect = null; ack() }
            76 -> "76:" + amount(balance) + (bundle?.let { "|1:${it.count}:${it.date}:${it.total}" } ?: "")
            23 -> "23:" + when {
                bundleReply != null -> bundleReply
                data != "1" -> "103"
                (bundle?.count ?: 0) > 0 -> "101"
                balance < bundlePrice -> "102"
                else -> {
                    balance -= bundlePrice
                    val until = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 30) }.time
                    bundle = Bundle(bundleSize, SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH).format(until), bundleSize)
                    "100"
                }
            }
            else -> null
        }
    }

    private fun amount(value: BigDecimal) =
        if (value.signum() == 0) "0" else value.stripTrailingZeros().toPlainString()

    // ---- BLE: advertising and GATT ----

    private val scanRecord: ByteArray by lazy {
        val id = UUID.fromString(uuid)
        val uuidBytes = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(id.leastSignificantBits).putLong(id.mostSignificantBits).array()
        byteArrayOf(2, 1, 6, 17, 7) + uuidBytes
    }

    private val lastSeen = WeakHashMap<ScanCallback, Long>()

    /** Shows up in each running scan whose filters it matches, about once a second. */
    private fun advertise() {
        if (!inRange || !adapter.isEnabled || System.currentTimeMillis() - restartedAt < 3000) return
        val scanner = adapter.bluetoothLeScanner ?: return
        val scans = try { ArrayList(shadowOf(scanner).activeScans) } catch (e: ConcurrentModificationException) { return }
        val now = System.currentTimeMillis()
        for (scan in scans) {
            val callback = scan.scanCallback() ?: continue
            val result = ScanResult(device, ScanRecord.parseFromBytes(scanRecord), -55, System.nanoTime())
            if (scan.scanFilters().isNotEmpty() && scan.scanFilters().none { it.matches(result) }) continue
            if (now - (lastSeen[callback] ?: 0L) < 1000) continue
            lastSeen[callback] = now
            // The app connects on a scan result: have a fresh socket ready unless the link is in use.
            link.let { if (it == null || it.dropped || (it.up && !it.socket.isConnected)) arm() }
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
        }
    }

    private fun characteristic(n: Int): UUID = UUID.fromString("000$n" + uuid.substring(uuid.indexOf('-')))

    /** Robolectric reports no GATT connection itself: the wallet accepts each one, offers its service
     *  and answers every read from its state at that moment. */
    private fun answerGatt(gatt: BluetoothGatt) {
        val shadow = shadowOf(gatt)
        val appCallback = shadow.gattCallback
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, state: Int) =
                appCallback.onConnectionStateChange(g, status, state)
            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = appCallback.onServicesDiscovered(g, status)
            override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) = appCallback.onMtuChanged(g, mtu, status)
            override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
                val fresh = read(c.uuid)
                c.value = fresh
                appCallback.onCharacteristicRead(g, c, fresh, status)
            }
            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) =
                appCallback.onCharacteristicWrite(g, c, status)
            override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray) =
                appCallback.onCharacteristicChanged(g, c, value)
            override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) =
                appCallback.onDescriptorWrite(g, d, status)
            override fun onReadRemoteRssi(g: BluetoothGatt, rssi: Int, status: Int) = appCallback.onReadRemoteRssi(g, rssi, status)
        })
        val service = BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        listOf(1, 2, 3, 5).forEach {
            service.addCharacteristic(BluetoothGattCharacteristic(characteristic(it),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ)
                .apply { value = byteArrayOf(0) })
        }
        shadow.addDiscoverableService(service)
        Thread { Thread.sleep(50); shadow.notifyConnection(mac) }.start()
    }

    @Synchronized
    internal fun read(characteristic: UUID): ByteArray = gson.toJson(when (characteristic) {
        characteristic(1) -> mapOf("code" to "$code", "version" to version, "hotspot" to "${on(hotspot)}",
            "fileServer" to "${on(fileServer)}")
        characteristic(2) -> mapOf("level" to batteryLevel, "state" to batteryState, "temp" to batteryTemp)
        characteristic(3) -> { setHotspot(!hotspot); mapOf("state" to on(hotspot)) }
        characteristic(5) -> { fileServer = !fileServer; mapOf("state" to on(fileServer)) }
        else -> emptyMap<String, Any>()
    }).toByteArray()

    // ---- hotspot: the phone's Wi-Fi and the HTTP server ----

    @Synchronized
    private fun setHotspot(value: Boolean) {
        if (hotspot == value) return
        hotspot = value
        if (!value) dropPhone()
        serve(value)
    }

    private fun dropPhone() {
        if (!joined) return
        val network = wifiNetwork()
        answered.filter { it in requests().keys }.forEach { it.onLost(network) }
        leaveWifi()
    }

    private fun serve(value: Boolean) {
        if (value && server == null) {
            server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT), 0).apply {
                createContext("/") { handle(it) }
                // Handlers on their own threads, so that stop() never waits for one waiting for the wallet.
                executor = Executors.newCachedThreadPool { Thread(it, "wallet-http").apply { isDaemon = true } }
                start()
            }
        } else if (!value) {
            server?.stop(0)
            server = null
        }
    }

    @Volatile var joined = false
        private set
    private var joinedByUser = false
    private val answered = mutableSetOf<ConnectivityManager.NetworkCallback>()

    @Suppress("UNCHECKED_CAST")
    private fun requests(): Map<ConnectivityManager.NetworkCallback, NetworkRequest?> = try {
        val registrations = ShadowConnectivityManager::class.java.getDeclaredField("networkCallbacks")
            .apply { isAccessible = true }.get(null) as Map<ConnectivityManager.NetworkCallback, Any>
        HashMap(registrations).mapValues { (_, r) ->
            r.javaClass.getDeclaredField("request").apply { isAccessible = true }.get(r) as NetworkRequest?
        }
    } catch (e: ConcurrentModificationException) {
        emptyMap()
    }

    /** The system's part: it joins the phone to the hotspot for a request naming its SSID. */
    private fun answerRequests() {
        if (!hotspot) return
        for ((callback, request) in requests()) {
            if (callback in answered) continue
            val specifier = request?.networkSpecifier as? WifiNetworkSpecifier ?: continue
            if (!specifier.ssidPatternMatcher.match(hotspotName)) continue
            answered.add(callback)
            if (specifier.wifiConfiguration.preSharedKey != "\"$hotspotPassword\"") {
                callback.onUnavailable()
                continue
            }
            joinWifi(byUser = false)
            callback.onAvailable(wifiNetwork())
        }
        // The phone leaves the hotspot when the app releases the network it asked for.
        val live = requests().keys
        answered.retainAll(live)
        if (joined && !joinedByUser && answered.isEmpty()) leaveWifi()
    }

    private fun wifiNetwork(): Network =
        connectivity.allNetworks.firstOrNull { connectivity.getNetworkInfo(it)?.type == ConnectivityManager.TYPE_WIFI }
            ?: ShadowNetwork.newInstance(WIFI_NET_ID).also {
                shadowOf(connectivity).addNetwork(it, connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI))
            }

    /** The phone joins its hotspot (as the user does in the phone's Wi-Fi settings). False when off. */
    @Synchronized
    fun joinWifi(byUser: Boolean = true): Boolean {
        if (!hotspot) return false
        joinedByUser = joinedByUser || byUser
        if (joined) return true
        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).setSSID(hotspotName)
        shadowOf(info).setBSSID(mac)
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED)
        shadowOf(info).setNetworkId(WIFI_NET_ID)
        shadowOf(wifiManager).setConnectionInfo(info)
        shadowOf(wifiManager).setDhcpInfo(DhcpInfo().apply { gateway = 0x0100007F; ipAddress = 0x0100007F; netmask = 0xFF })
        val network = wifiNetwork()
        shadowOf(connectivity).setNetworkCapabilities(network,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) })
        shadowOf(connectivity).setLinkProperties(network, LinkProperties().apply {
            interfaceName = "wlan0"
            addLinkAddress(LinkAddress(InetAddress.getByName("127.0.0.1"), 8))
        })
        clients.add(info.macAddress)
        joined = true
        return true
    }

    @Synchronized
    fun leaveWifi() {
        shadowOf(wifiManager).setConnectionInfo(ShadowWifiInfo.newInstance())
        shadowOf(wifiManager).setDhcpInfo(DhcpInfo())
        if (joined) {
            shadowOf(connectivity).setLinkProperties(wifiNetwork(), LinkProperties())
            clients.remove(wifiManager.connectionInfo.macAddress)
        }
        joined = false
        joinedByUser = false
    }

    private fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to
            URLDecoder.decode(it.substringAfter('=', "").replace("+", "%2B"), "UTF-8")
    }

    private fun handle(exchange: HttpExchange) {
        try {
            val q = query(exchange.requestURI.rawQuery)
            val body = exchange.requestBody.readBytes()
            synchronized(this) {
                when (exchange.requestURI.path) {
                    "/getLocalFiles" -> reply(exchange, 200, mapOf("files" to photoFiles().map {
                        mapOf("name" to it.name, "createdDate" to
                            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(Date(it.lastModified())))
                    }))
                    "/getLocalPicture" -> sendFile(exchange, photoFiles().find { it.name == q["name"] })
                    "/downloadFile" -> sendFile(exchange, resolve(q["file"].orEmpty()).takeIf { it.isFile })
                    "/sendFile" -> {
                        val dir = resolve(q["path"].orEmpty())
                        val target = File(dir, q["name"].orEmpty())
                        val content = part(exchange, body)
                        when {
                            !dir.isDirectory || q["name"].isNullOrEmpty() -> reply(exchange, 400, status("fileNotExists"))
                            target.exists() -> reply(exchange, 400, status("fileAlreadyExists"))
                            content == null || content.size / 1024 > freeKb() -> reply(exchange, 400, status("notOk"))
                            else -> { target.writeBytes(content); reply(exchange, 200, status("ok")) }
                        }
                    }
                    "/uploadUpdate" -> {
                        // It keeps what fits in its free storage; the size check then tells.
                        val content = part(exchange, body)?.let { it.copyOf(minOf(it.size.toLong(), maxOf(freeKb(), 0) * 1024).toInt()) }
                        when {
                            content == null || content.isEmpty() -> reply(exchange, 400, status("notOk"))
                            sha1(content.size.toString()) != q["sha1"] -> reply(exchange, 400, status("wrongFileSize"))
                            else -> {
                                firmware.parentFile.mkdirs()
                                firmware.writeBytes(content)
                                updateCode?.let { code = it }
                                updateVersion?.let { version = it }
                                reply(exchange, 200, status("ok"))
                                // It restarts into the new firmware.
                                Thread { Thread.sleep(500); restart() }.start()
                            }
                        }
                    }
                    else -> reply(exchange, 404, status("notOk"))
                }
            }
        } catch (e: Exception) {
            runCatching { reply(exchange, 500, status("notOk")) }
        } finally {
            exchange.close()
        }
    }

    private fun status(value: String) = mapOf("status" to value)

    private fun reply(exchange: HttpExchange, code: Int, body: Any) {
        val bytes = gson.toJson(body).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun sendFile(exchange: HttpExchange, file: File?) {
        if (file == null) return reply(exchange, 404, status("fileNotExists"))
        exchange.responseHeaders.add("Content-Type", "application/octet-stream")
        exchange.sendResponseHeaders(200, file.length())
        file.inputStream().use { it.copyTo(exchange.responseBody) }
    }

    /** The content of the first part of a multipart/form-data body. */
    private fun part(exchange: HttpExchange, body: ByteArray): ByteArray? {
        val boundary = exchange.requestHeaders.getFirst("Content-Type").orEmpty()
            .substringAfter("boundary=", "").substringBefore(';').trim('"', ' ')
        if (boundary.isEmpty()) return null
        val text = String(body, Charsets.ISO_8859_1)
        val start = text.indexOf("--$boundary").takeIf { it >= 0 } ?: return null
        val headersEnd = text.indexOf("\r\n\r\n", start).takeIf { it >= 0 } ?: return null
        val end = text.indexOf("\r\n--$boundary", headersEnd + 4).let { if (it < 0) body.size else it }
        return body.copyOfRange(headersEnd + 4, end)
    }

    private fun sha1(text: String) =
        MessageDigest.getInstance("SHA-1").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    // ---- storage ----

    /** A path of the app ("/", "/Documents", "//notes.txt") inside its storage. */
    private fun resolve(path: String): File =
        path.split('/').filter { it.isNotEmpty() && it != "." && it != ".." }.fold(memory) { dir, name -> File(dir, name) }

    private fun listing(path: String): List<Map<String, Any>> {
        val parent = "/" + path.split('/').filter { it.isNotEmpty() && it != "." && it != ".." }.joinToString("/")
        return resolve(path).listFiles().orEmpty().sortedWith(compareBy({ !it.isDirectory }, { it.name.lowercase() }))
            .map { mapOf("n" to it.name, "p" to parent, "t" to if (it.isDirectory) 0 else 1, "s" to if (it.isDirectory) 0 else it.length()) }
    }

    private fun freeKb(): Long = capacityKb - folder.walk().filter { it.isFile }.sumOf { it.length() } / 1024

    private fun photoFiles(): List<File> = photos.walk().filter { it.isFile }.sortedBy { it.name }.toList()

    private fun picture(file: File, rgb: Int) {
        file.parentFile.mkdirs()
        val image = BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 160) for (y in 0 until 120) image.setRGB(x, y, if (y < 80) rgb else 0x303030)
        ImageIO.write(image, "jpg", file)
    }

    /** Its camera takes a photo now (at [time]); returns the file. */
    @Synchronized
    fun takePhoto(time: Long = System.currentTimeMillis()): File {
        val day = SimpleDateFormat("dd-MMMM-yyyy", Locale.ENGLISH).format(Date(time))
        val file = File(photos, "$day/$time.jpg")
        picture(file, listOf(0xC0392B, 0x27AE60, 0x2980B9, 0x8E44AD, 0xF39C12)[photoFiles().size % 5])
        file.setLastModified(time)
        return file
    }

    private fun seed() {
        File(memory, "Documents").mkdirs()
        File(memory, "Music").mkdirs()
        File(memory, "Documents/notes.txt").writeText("Passport number, bank phone line, locker code.\n")
        File(memory, "Documents/contacts.csv").writeText("name,phone\nAnna,+15550100\nBen,+15550200\n")
        File(memory, "readme.txt").writeText("Files on the wallet.\n")
        picture(File(memory, "Pictures/beach.jpg"), 0x2E86C1)
        val day = 24 * 3600 * 1000L
        val now = System.currentTimeMillis()
        listOf(now - 3 * day, now - day, now - day + 60_000).forEach { takePhoto(it) }
    }

    // ---- the wallet's own clock ----

    private fun tick() {
        try {
            discoverable()
            paired()
            advertise()
            link?.let {
                if (!it.up && it.socket.isConnected) { it.up = true; it.upAt = System.currentTimeMillis() }
                // Ready, as the real wallet says once the phone has connected.
                if (it.up && !it.readySent && !it.dropped && System.currentTimeMillis() - it.upAt > 300) {
                    it.readySent = true
                    it.put("1:")
                }
            }
            synchronized(this) { answerRequests() }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // ---- the start's commands ----

    /** Runs one `wallet ...` command of the start (the text after "wallet") and returns what to print. */
    fun command(text: String): String {
        val words = text.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        val arg = { i: Int -> words.getOrNull(i) }
        when (words.firstOrNull()) {
            null, "state" -> return state()
            "drop" -> dropLink()
            "away" -> inRange = false
            "near" -> inRange = true
            "unpair" -> unpair()
            "code" -> { code = arg(1)?.toIntOrNull() ?: return HELP; arg(2)?.let { version = it } }
            "update" -> { updateCode = arg(1)?.toIntOrNull() ?: return HELP; updateVersion = arg(2) }
            "free" -> capacityKb += (arg(1)?.toLongOrNull() ?: return HELP) - freeKb()
            "battery" -> {
                batteryLevel = arg(1)?.toIntOrNull() ?: return HELP
                arg(2)?.toIntOrNull()?.let { batteryState = it }
                arg(3)?.toIntOrNull()?.let { batteryTemp = it }
            }
            "balance" -> balance = arg(1)?.toBigDecimalOrNull() ?: return HELP
            "join" -> if (!joinWifi()) return "the wallet's hotspot is off"
            "leave" -> leaveWifi()
            "photo" -> return "photo ${takePhoto().name}"
            else -> {
                if (!Regex("\\d+:.*").matches(text.trim())) return HELP
                if (!send(text.trim())) return "the wallet is not linked"
            }
        }
        return "ok"
    }

    fun state(): String =
        "wallet $mac paired=${device in adapter.bondedDevices} linked=$linked inRange=$inRange code=$code version=$version alarmMode=$alarmMode " +
            "lostMode=$lostMode charger=$charger airplaneMode=$airplaneMode hotspot=$hotspot fileServer=$fileServer " +
            "ringing=$ringing wifiDirect=$wifiDirect battery=$batteryLevel/$batteryState/$batteryTemp " +
            "hotspotName=$hotspotName password=$hotspotPassword clients=$clients phoneOnWifi=$joined " +
            "balance=${amount(balance)} bundle=${bundle?.let { "${it.count}/${it.total} until ${it.date}" }} " +
            "photos=${photoFiles().size} freeKb=${freeKb()} lastCommand=${synchronized(received) { received.lastOrNull { it != "00:" } }}"
}
