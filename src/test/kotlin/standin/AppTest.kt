package standin

import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.SandboxManager
import org.robolectric.internal.bytecode.InstrumentationConfiguration
import org.robolectric.internal.bytecode.Sandbox
import java.lang.reflect.Method

/** Gives each test a sandbox of its own, as a phone starts the app in a new process: none of the
 *  last test's static state, timers or threads reach it, and the last one's sandbox goes. */
class ProcessPerTest(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotAcquireClass("process." + method.declaringClass.name + "." + method.name).build()

    private var last: Sandbox? = null

    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        last?.takeIf { it !== sandbox }?.let { ended ->
            val manager = RobolectricTestRunner::class.java.getDeclaredField("sandboxManager")
                .apply { isAccessible = true }.get(this)
            (SandboxManager::class.java.getDeclaredField("sandboxesByKey").apply { isAccessible = true }
                .get(manager) as MutableMap<*, *>).values.remove(ended)
            ended.shutdown()
        }
        last = sandbox
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }
}

/** Runs the app from its launcher against the backend stand-in, as the start does. */
@RunWith(ProcessPerTest::class)
abstract class AppTest {
    lateinit var backend: Backend
    lateinit var host: AndroidHost

    @Before
    fun startBackend() {
        backend = Backend().apply { start() }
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
