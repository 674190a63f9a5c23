// Stand-in for the maker's backend server and for Google's Directions web API (not the real servers):
// an okhttp3 MockWebServer on 127.0.0.1 whose Dispatcher keeps accounts, tokens, devices, positions,
// lost-mode images, payments, messages and the firmware file (seeded from backend-seed.json) and
// computes every answer from the request. It also answers ReactiveNetwork's internet probe, which
// reaches it as the JVM's HTTP proxy.
package standin

import com.google.gson.Gson

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.net.InetAddress
import java.net.URI
import java.net.URLDecoder
import java.math.BigDecimal
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.logging.Level
import java.util.logging.Logger
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

import okio.Buffer

/**
 * Run side: start() (sets volterman.api.url, volterman.google.url, http.proxyHost, http.proxyPort),
 * shutdown(), activate(email), walletAt(lat, lng, deviceId, secondsAgo); tests read the state through
 * account(), devicesOf(), pushToken(), messages(), smsRequests(), resetRequests(), lastFix(),
 * imagesOf() and firmwareBytes.
 */
class Backend(seedFile: File = File("stubs/hosts/standin/backend-seed.json")) {

    class Account(var id: String = "", var email: String = "", var password: String = "",
                  var fullName: String = "", var active: Boolean = false, var pushToken: String? = null)

    class Device(var id: String = "", var uuid: String = "", var phone: String = "", var name: String = "",
                 var type: String = "1", var macAddress: String = "", var wifiAddress: String = "",
                 var version: String = "", var versionCode: Int = 0, var owner: String? = null)

    class Image(var id: String = "", var deviceId: String = "", var takenAt: String = "", var color: String = "#808080")

    class Payment(var email: String = "", var deviceId: String = "", var amount: Double = 0.0,
                  var currency: String = "", var createdAt: String = "")

    /** The newest firmware; its bytes are derived from [seed], [length] bytes long. */
    class Firmware(var id: String = "", var version: String = "", var code: Int = 0, var length: Int = 0,
                   var seed: String = "")

    /** [rates]: the value of one unit of the wallet balance (BTC) per currency display name. */
    class Seed(var accounts: MutableList<Account> = ArrayList(), var devices: MutableList<Device> = ArrayList(),
               var images: MutableList<Image> = ArrayList(), var payments: MutableList<Payment> = ArrayList(),
               var rates: Map<String, Double> = HashMap(), var firmware: Firmware = Firmware())

    data class Fix(val deviceId: String, val latitude: Double, val longitude: Double, val createdAt: Long)
    data class Message(val email: String, val subject: String, val body: String)
    data class Sms(val deviceId: String, val code: String, val sentAt: Long)

    private class Reject(val code: Int, val reason: String) : Exception(reason)

    private val gson = Gson()
    private val seed = gson.fromJson(seedFile.readText(), Seed::class.java)
    private val tokens = HashMap<String, String>()   // access token -> e-mail
    private val fixes = ArrayList<Fix>()
    private val messages = ArrayList<Message>()
    private val sms = ArrayList<Sms>()
    private val resets = ArrayList<String>()
    private val server = MockWebServer().also {
        it.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = this@Backend.dispatch(request)
        }
    }
    private val serverLog = Logger.getLogger(MockWebServer::class.java.name)
    private val isoFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }

    val firmwareBytes: ByteArray by lazy {
        val out = ByteArrayOutputStream()
        var block = 0
        while (out.size() < seed.firmware.length) {
            out.write(MessageDigest.getInstance("SHA-256").digest("${seed.firmware.seed}:${block++}".toByteArray()))
        }
        out.toByteArray().copyOf(seed.firmware.length)
    }

    lateinit var baseUrl: String
        private set

    fun start(): String {
        serverLog.level = Level.WARNING
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        baseUrl = "http://127.0.0.1:${server.port}/"
        System.setProperty("volterman.api.url", baseUrl)
        System.setProperty("volterman.google.url", baseUrl)
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", server.port.toString())
        return baseUrl
    }

    fun shutdown() {
        server.shutdown()
        listOf("volterman.api.url", "volterman.google.url", "http.proxyHost", "http.proxyPort")
            .forEach { System.clearProperty(it) }
    }

    /** What the activation link of the registration e-mail does. */
    @Synchronized
    fun activate(email: String) {
        account(email)!!.active = true
    }

    /** The wallet reports its position (by default now; [secondsAgo] makes it an old fix). */
    @Synchronized
    fun walletAt(lat: Double, lng: Double, deviceId: String = seed.devices.first { it.type == "1" }.id,
                 secondsAgo: Int = 0) {
        fixes += Fix(deviceId, lat, lng, System.currentTimeMillis() - secondsAgo * 1000L)
    }

    @Synchronized
    fun account(email: String): Account? = seed.accounts.find { it.email.equals(email.trim(), true) }

    @Synchronized
    fun devicesOf(email: String): List<Device> = seed.devices.filter { it.owner == account(email)?.email }

    @Synchronized
    fun pushToken(email: String): String? = account(email)?.pushToken

    @Synchronized
    fun messages(): List<Message> = messages.toList()

    @Synchronized
    fun smsRequests(): List<Sms> = sms.toList()

    @Synchronized
    fun resetRequests(): List<String> = resets.toList()

    @Synchronized
    fun lastFix(deviceId: String): Fix? = fixes.filter { it.deviceId == deviceId }.maxByOrNull { it.createdAt }

    @Synchronized
    fun imagesOf(deviceId: String): List<Image> = seed.images.filter { it.deviceId == deviceId }

    @Synchronized
    private fun dispatch(request: RecordedRequest): MockResponse {
        return try {
            val target = request.requestLine.split(' ').getOrElse(1) { "" }
            // An absolute URL: ReactiveNetwork's probe, sent here as to a proxy.
            if (target.startsWith("http://")) {
                return if (URI(target).path == "/generate_204") MockResponse().setResponseCode(204)
                else throw Reject(502, "NO_UPSTREAM")
            }
            serve(request)
        } catch (e: Reject) {
            json(mapOf("reason" to e.reason)).setResponseCode(e.code)
        }
    }

    private fun serve(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: throw Reject(400, "BAD_REQUEST")
        val path = url.encodedPath
        val form = parseForm(request.body.readUtf8())
        fun field(name: String) = form[name] ?: throw Reject(400, "MISSING_" + name.uppercase())
        when ("${request.method} $path") {
            "POST /api/v1/auth/login" -> {
                val account = account(field("email")) ?: throw Reject(401, "ACCOUNT_NOT_EXIST")
                if (account.password != field("password")) throw Reject(401, "WRONG_PASSWORD")
                if (!account.active) throw Reject(403, "ACCOUNT_NOT_ACTIVE")
                val token = UUID.randomUUID().toString().replace("-", "")
                tokens[token] = account.email
                return json(mapOf("access_token" to token, "user" to user(account)))
            }
            "POST /api/v1/auth/register" -> {
                val email = field("email").trim()
                if (account(email) != null) throw Reject(409, "EMAIL_ALREADY_EXISTS")
                val account = Account(UUID.randomUUID().toString(), email, field("password"), field("fullName"))
                seed.accounts += account
                return json(mapOf("user" to user(account)))
            }
            "POST /api/v1/auth/resetPassword" -> {
                val account = account(field("email")) ?: throw Reject(404, "ACCOUNT_NOT_EXIST")
                resets += account.email
                return json(mapOf("reason" to "PASSWORD_RESET_SENT"))
            }
            "POST /api/v1/auth/checkEmail" -> return json(mapOf("exist" to if (account(field("email")) != null) 1 else 0))
            "GET /maps/api/directions/json" -> return directions(url.queryParameter("origin"), url.queryParameter("destination"))
        }
        if (request.method == "GET" && path.startsWith("/image/")) {
            val email = url.queryParameter("token")?.let { tokens[it] } ?: throw Reject(401, "UNAUTHORIZED")
            val image = seed.images.find { it.id == path.removePrefix("/image/") }
                ?.takeIf { image -> seed.devices.any { it.id == image.deviceId && it.owner == email } }
                ?: throw Reject(404, "IMAGE_NOT_FOUND")
            return MockResponse().setHeader("Content-Type", "image/png")
                .setBody(Buffer().write(png(Integer.parseInt(image.color.removePrefix("#"), 16))))
        }

        val email = request.getHeader("Authorization")?.removePrefix("Bearer ")?.let { tokens[it] }
            ?: throw Reject(401, "UNAUTHORIZED")
        val account = account(email)!!
        fun device(id: String?) = seed.devices.find { it.id == id && it.owner == email } ?: throw Reject(404, "DEVICE_NOT_FOUND")
        val ok = mapOf("status" to "OK")
        when ("${request.method} $path") {
            "GET /api/v1/device" -> return json(mapOf("devices" to devicesOf(email).map {
                mapOf("_id" to it.id, "uuid" to it.uuid, "phone" to it.phone, "name" to it.name, "type" to it.type,
                    "macAddress" to it.macAddress, "wifiAddress" to it.wifiAddress, "versionCode" to it.versionCode)
            }))
            "POST /api/v1/user/add/device" -> {
                val device = seed.devices.find { it.uuid.equals(field("uuid"), true) } ?: throw Reject(404, "DEVICE_NOT_EXIST")
                when (device.owner) {
                    email -> throw Reject(409, "DEVICE_CONNECTED_TO_YOUR_ACCOUNT")
                    null -> { device.owner = email; device.name = field("name") }
                    else -> throw Reject(409, "DEVICE_CONNECTED_TO_ANOTHER_ACCOUNT")
                }
                return json(mapOf("_id" to device.id, "user" to user(account)))
            }
            "POST /api/v1/user/unassign/device" -> { device(field("deviceId")).owner = null; return json(ok) }
            "POST /api/v1/user/push/device" -> { account.pushToken = field("token"); return json(ok) }
            "POST /api/v1/user/unregister/device" -> { account.pushToken = null; return json(ok) }
            "POST /api/v1/user/contactUs" -> { messages += Message(email, field("subject"), field("body")); return json(ok) }
            "POST /api/v2/user_image/changePassword" -> {
                if (account.password != field("password")) throw Reject(400, "WRONG_PASSWORD")
                account.password = field("newPassword")
                return json(ok)
            }
            "POST /api/v1/user/sendSms" -> {
                sms += Sms(device(request.getHeader("DeviceId")).id, field("code"), System.currentTimeMillis())
                return json(ok)
            }
            "POST /api/v1/device/location" -> {
                val id = device(request.getHeader("DeviceId")).id
                fixes += Fix(id, field("latitude").toDouble(), field("longitude").toDouble(), System.currentTimeMillis())
                return json(ok)
            }
            "GET /api/v1/user/device/location" -> {
                val fix = lastFix(device(request.getHeader("DeviceId")).id) ?: throw Reject(404, "LOCATION_NOT_FOUND")
                return json(mapOf("createdAt" to isoFormat.format(Date(fix.createdAt)),
                    "location" to mapOf("latitude" to fix.latitude, "longitude" to fix.longitude)))
            }
            "GET /api/v1/user/images" -> {
                val id = device(request.getHeader("DeviceId")).id
                // "yyyy-MM-ddT..." (UTC) -> "MM/dd/yyyy"
                return json(mapOf("images" to imagesOf(id).sortedBy { it.takenAt }.groupBy(
                    { "${it.takenAt.substring(5, 7)}/${it.takenAt.substring(8, 10)}/${it.takenAt.substring(0, 4)}" },
                    { "${baseUrl}image/${it.id}" })))
            }
            "POST /api/v2/user_image/delete" -> {
                val id = device(request.getHeader("DeviceId")).id
                val ids = field("ids").split(',').map { it.trim() }
                val count = seed.images.count { it.deviceId == id && it.id in ids }
                seed.images.removeAll { it.deviceId == id && it.id in ids }
                return json(mapOf("deleted" to count))
            }
            "POST /api/v1/user/device/setStatus" -> {
                val device = device(request.getHeader("DeviceId"))
                device.version = field("version")
                device.versionCode = field("code").toInt()
                val firmware = seed.firmware
                return json(mapOf("version" to firmware.version, "code" to firmware.code,
                    "size" to sha1(firmwareBytes.size.toString()), "id" to firmware.id))
            }
            "GET /api/v1/apk/download/published" -> return MockResponse()
                .setHeader("FileSize", sha1(firmwareBytes.size.toString()))
                .setHeader("Content-Type", "application/vnd.android.package-archive")
                .setBody(Buffer().write(firmwareBytes))
            "GET /api/v1/user/paymentHistory" -> return json(mapOf("payments" to seed.payments
                .filter { it.email == email }.sortedByDescending { it.createdAt }.map { payment ->
                    mapOf("amount" to payment.amount, "currency" to payment.currency, "createdAt" to payment.createdAt,
                        "deviceName" to (seed.devices.find { it.id == payment.deviceId }?.name ?: ""))
                }))
            "GET /api/v1/user/exchange" -> {
                val rate = seed.rates[url.queryParameter("iso")] ?: throw Reject(400, "UNKNOWN_CURRENCY")
                val balance = url.queryParameter("balance")?.toBigDecimalOrNull() ?: throw Reject(400, "INVALID_BALANCE")
                return json(mapOf("balance" to balance.multiply(BigDecimal(rate.toString())).stripTrailingZeros().toPlainString()))
            }
        }
        if (request.method == "PUT" && path.startsWith("/api/v1/device/")) {
            device(URLDecoder.decode(path.removePrefix("/api/v1/device/"), "UTF-8")).name = field("name")
            return json(ok)
        }
        throw Reject(404, "NOT_FOUND")
    }

    /** A walking route of four straight steps from origin to destination ("lat,lng" each). */
    private fun directions(origin: String?, destination: String?): MockResponse {
        // Google's Directions API also takes addresses and place IDs and geocodes them, and it
        // needs a key parameter. This stub reads neither a key nor a mode: an origin or
        // destination counts only if it splits on commas into exactly two numbers.
        fun latLng(text: String?) = text?.split(',')?.mapNotNull { it.trim().toDoubleOrNull() }?.takeIf { it.size == 2 }
        val from = latLng(origin)
        val to = latLng(destination)
        // The real API answers INVALID_REQUEST when origin or destination is missing, and
        // NOT_FOUND when one cannot be geocoded. Here any value that is not a "lat,lng" pair, such
        // as a street address, gives INVALID_REQUEST with an empty routes list.
        if (from == null || to == null) return json(mapOf("status" to "INVALID_REQUEST", "routes" to emptyList<Any>()))
        // Real routes follow roads. This one is a straight line cut into four equal parts, so the
        // same inputs always give the same five points. For example, origin "0,0" and destination
        // "4,8" give (0,0), (1,2), (2,4), (3,6) and (4,8).
        val points = (0..4).map { i ->
            mapOf("lat" to from[0] + (to[0] - from[0]) * i / 4, "lng" to from[1] + (to[1] - from[1]) * i / 4)
        }
        // A real response gives each step a distance, duration, polyline, travel mode and HTML
        // instructions. Its legs and routes also carry distances, addresses, bounds and an
        // overview polyline. Here each step holds only start_location and end_location, and the
        // answer has exactly one route with one leg of four steps.
        val steps = points.zipWithNext { a, b -> mapOf("start_location" to a, "end_location" to b) }
        return json(mapOf("status" to "OK", "routes" to listOf(mapOf("legs" to listOf(mapOf("steps" to steps))))))
    }

    private fun user(account: Account) = mapOf("_id" to account.id, "email" to account.email, "fullName" to account.fullName)

    private fun json(body: Any) = MockResponse().setHeader("Content-Type", "application/json").setBody(gson.toJson(body))

    private fun parseForm(body: String): Map<String, String> = body.split('&').filter { it.isNotEmpty() }.associate {
        val pair = it.split('=', limit = 2)
        URLDecoder.decode(pair[0], "UTF-8") to URLDecoder.decode(pair.getOrElse(1) { "" }, "UTF-8")
    }

    private fun sha1(text: String) =
        MessageDigest.getInstance("SHA-1").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    /** A 160x120 PNG of one colour. */
    private fun png(rgb: Int, width: Int = 160, height: Int = 120): ByteArray {
        val pixels = ByteArrayOutputStream()
        DeflaterOutputStream(pixels).use { out ->
            repeat(height) {
                out.write(0)
                repeat(width) { out.write(rgb shr 16 and 255); out.write(rgb shr 8 and 255); out.write(rgb and 255) }
            }
        }
        val png = ByteArrayOutputStream()
        val data = DataOutputStream(png)
        data.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
        fun chunk(type: String, content: ByteArray) {
            val typed = type.toByteArray() + content
            data.writeInt(content.size)
            data.write(typed)
            data.writeInt(CRC32().apply { update(typed) }.value.toInt())
        }
        val header = ByteArrayOutputStream()
        DataOutputStream(header).apply { writeInt(width); writeInt(height); write(byteArrayOf(8, 2, 0, 0, 0)) }
        chunk("IHDR", header.toByteArray())
        chunk("IDAT", pixels.toByteArray())
        chunk("IEND", ByteArray(0))
        return png.toByteArray()
    }
}
