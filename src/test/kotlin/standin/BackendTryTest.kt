package standin

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.galtario.volterman2.model.ContactModel
import com.galtario.volterman2.model.DeviceModel
import com.galtario.volterman2.model.DeviceStatusModel
import com.galtario.volterman2.model.PasswordChangeModel
import com.galtario.volterman2.services.GooglePrivateService
import com.galtario.volterman2.services.VoltermanPrivateService
import com.galtario.volterman2.services.VoltermanPublicService
import com.galtario.volterman2.utils.FirmwareUtils
import com.galtario.volterman2.utils.VoltermanUtils
import io.reactivex.Observable
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BackendTryTest {
    private val backend = Backend()
    private lateinit var app: Application

    @Before fun up() { backend.start(); app = ApplicationProvider.getApplicationContext() }
    @After fun down() = backend.shutdown()

    private fun <T> run(label: String, o: Observable<T>): List<T> {
        val items = ArrayList<T>(); var err: Throwable? = null; var done = false
        o.subscribe({ items += it }, { err = it; done = true }, { done = true })
        val end = System.currentTimeMillis() + 15000
        while (!done && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        println("TRY $label -> done=$done err=$err items=${items.takeLast(3)} (${items.size})")
        return items
    }

    @Test fun everything() {
        val pub = VoltermanPublicService(app)
        run("login unknown", pub.login("x@example.com", "a"))
        run("login wrong", pub.login("anna@example.com", "a"))
        run("login inactive", pub.login("ben@example.com", "secret34"))
        run("register", pub.register("Cy Dee", "cy@example.com", "secret56"))
        run("register again", pub.register("Cy Dee", "cy@example.com", "secret56"))
        run("reset unknown", pub.resetPassword("zz@example.com"))
        run("reset", pub.resetPassword("anna@example.com"))
        run("checkEmail", pub.checkEmail("cy@example.com"))
        val priv0 = VoltermanPrivateService(app)
        run("devices no token", priv0.getDevices())
        run("login", pub.login("anna@example.com", "secret12"))
        println("TRY token " + VoltermanUtils.getAccessToken(app))
        val priv = VoltermanPrivateService(app)
        val devices = run("devices", priv.getDevices()).last()
        devices.forEach { println("TRY device ${it.id} ${it.uuid} ${it.name} ${it.macAddress} ${it.versionCode}") }
        val d = devices.first()
        VoltermanUtils.setSelectedDevice(d, app)
        run("assign mine", priv.assignDevice(DeviceModel(uuid = d.uuid, name = "abc")))
        run("assign other", priv.assignDevice(DeviceModel(uuid = "b7e41d22-6c08-4a93-8f15-0e9d2c4b6a32", name = "abc")))
        run("assign new", priv.assignDevice(DeviceModel(uuid = "3f9a7c15-d2e8-4b60-91a7-c5e3f8b0d443", name = "Third")))
        val all = run("devices", priv.getDevices()).last()
        run("rename", priv.renameDevice(all.first { it.id == "d-300" }, "Third Wallet"))
        run("unassign", priv.unAssignDevice(all.first { it.id == "d-300" }))
        println("TRY server devices " + backend.devicesOf("anna@example.com").map { it.name })
        run("contact", priv.sendContactUsMessage(ContactModel("Subj", "Body text")))
        println("TRY messages " + backend.messages())
        run("status", priv.setStatus(d, DeviceStatusModel(code = 31, version = "3.1")))
        val fu = FirmwareUtils(app)
        val dl = run("download", priv.downloadAndSaveFirmwareLatestVersion(fu.apk))
        println("TRY apk valid " + fu.isApkValid(dl.last().sha1) + " len " + fu.apk.length())
        run("change pw wrong", priv.changePassword(PasswordChangeModel("bad", "secret99")))
        run("change pw", priv.changePassword(PasswordChangeModel("secret12", "secret99")))
        val imgs = run("images", priv.getLostModeImages(d))
        run("delete", priv.deleteLostModePhotos(app, "i-1001,i-1002"))
        run("images", priv.getLostModeImages(d))
        run("location none", priv.getLocationFromServer(app))
        run("locate", priv.getLocationFromWallet(app))
        println("TRY sms " + backend.smsRequests())
        backend.walletAt(48.2, 16.37)
        run("location", priv.getLocationFromServer(app))
        run("phone location", priv.sendPhoneLocationToServer(app, 48.3, 16.4))
        run("location", priv.getLocationFromServer(app))
        run("payments", priv.getPaymentHistory())
        run("exchange", priv.exchange("Euro", "0.0025"))
        run("token", priv.sendFirebaseTokenToServer("fcm-1"))
        println("TRY push " + backend.pushToken("anna@example.com"))
        run("unregister", priv.unregisterPushNotifications())
        println("TRY push " + backend.pushToken("anna@example.com"))
        val dir = run("directions", GooglePrivateService(app).getDirectionFromGoogle("48.2,16.37", "48.3,16.4"))
        dir.lastOrNull()?.routes?.get(0)?.legs?.get(0)?.steps?.forEach { println("TRY step ${it.startLocation.lat},${it.startLocation.lng} -> ${it.endLocation.lat},${it.endLocation.lng}") }
    }
}
