package standin

import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Runs the app from its launcher against the backend stand-in, as the start does. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var backend: Backend
    lateinit var host: AndroidHost

    @Before
    fun startBackend() {
        backend = Backend().apply { start() }
        // The view models' factory keeps the first test's Application in a static field (with its
        // preferences): a new process would start without it.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance")
            .apply { isAccessible = true }.set(null, null)
        // So does the file provider with the first test's folders.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    @After
    fun stopBackend() = backend.shutdown()

    fun boot(): AndroidHost = AndroidHost().boot().also { host = it }

    /** Accepts the privacy policy and logs in through the login screen, granting location. */
    fun logIn(email: String = "anna@example.com", password: String = "secret12") {
        host.tap("checkBox")
        host.tap("acceptButton")
        host.type("emailAddressLogin", email)
        host.type("passwordLogin", password)
        host.tap("loginButton")
        host.settle(1000)
        host.permission(true)
    }
}
