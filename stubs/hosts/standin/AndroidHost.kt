// Stand-in for the part of Android that Robolectric leaves to the caller: it starts the activities
// and services that the app asks for (from its manifest and intents), keeps the back stack, hands
// results and permission answers back, and lets a user look at and touch the screen. The app's own
// classes are created only from the app's intents; this host does no work of the app's.
package standin

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.PopupMenu
import android.widget.Spinner
import android.widget.TextView
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

private const val REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS"
private const val PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
private const val PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS"

class AndroidHost {
    val app: Application = RuntimeEnvironment.getApplication()
    private val stack = mutableListOf<ActivityController<out Activity>>()
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private val created = mutableSetOf<String>()
    private var lastToast: Any? = null

    val top: Activity? get() = stack.lastOrNull()?.get()

    /** The user went Home: the app's activities are stopped until the launcher or a notification
     *  brings one to the front. */
    private var inBackground = false

    /** Creates the manifest's services (bound services are created before they connect, as with
     *  BIND_AUTO_CREATE), then starts the launcher activity. */
    fun boot(): AndroidHost {
        // What Firebase's init provider does on a phone, with the options the Google services
        // plugin would generate.
        if (FirebaseApp.getApps(app).isEmpty()) FirebaseApp.initializeApp(app, FirebaseOptions.Builder()
            .setApplicationId("1:0:android:0").setProjectId(app.packageName).setApiKey("none").build())
        // The phone plays the app's sounds (raw resources): Robolectric needs to be told they exist.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        val info = app.packageManager.getPackageInfo(app.packageName,
            PackageManager.GET_SERVICES or PackageManager.GET_PROVIDERS)
        // A phone creates the manifest's content providers when the process starts.
        info.providers?.forEach { p ->
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildContentProvider(Class.forName(p.name) as Class<ContentProvider>).create(p)
        }
        info.services?.forEach { s ->
            @Suppress("UNCHECKED_CAST")
            val controller = Robolectric.buildService(Class.forName(s.name) as Class<Service>)
            services[s.name] = controller
            controller.get().onBind(Intent())?.let {
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    Intent(app, controller.get().javaClass), ComponentName(app, s.name), it)
            }
        }
        // Services that others bind come first, so that a binding finds them created.
        services.keys.sortedBy { if (it.endsWith("VoltermanService")) 1 else 0 }
            .filter { !it.contains("Messaging") }.forEach { create(it) }
        startActivity(app.packageManager.getLaunchIntentForPackage(app.packageName)!!, -1)
        settle()
        return this
    }

    /** The messaging service is created when a message arrives, as Firebase would. */
    fun service(name: String): Service {
        val key = services.keys.first { it.endsWith(name) }
        create(key)
        return services.getValue(key).get()
    }

    private fun create(name: String) {
        if (created.add(name)) services.getValue(name).create()
    }

    private val frame = Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))

    /** Runs the main looper and the host's part until nothing is left to do (at least [ms]). */
    fun settle(ms: Long = 300) {
        val end = System.currentTimeMillis() + ms
        do {
            shadowOf(Looper.getMainLooper()).idle()
            var busy = startServices()
            busy = startActivities() || busy
            busy = finishActivities() || busy
            // The phone's clock runs on while the app waits: delayed main-thread work comes due.
            if (!busy) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }
            // The phone draws frames: what moves while drawn (a drawer sliding open) moves on.
            if (!busy) top?.window?.decorView?.draw(frame)
        } while (busy || System.currentTimeMillis() < end)
    }

    private fun startServices(): Boolean {
        val intent = shadowOf(app).nextStartedService ?: return false
        val name = intent.component?.className ?: return true
        services[name]?.let { create(name); it.get().onStartCommand(intent, 0, 1) }
        return true
    }

    private fun startActivities(): Boolean {
        val next = shadowOf(app).nextStartedActivityForResult ?: return false
        startActivity(next.intent, next.requestCode)
        return true
    }

    private val callers = mutableMapOf<Activity, Pair<Activity, Intent>>()

    private fun startActivity(intent: Intent, requestCode: Int) {
        val component = intent.component
            ?: app.packageManager.resolveActivity(intent, 0)?.activityInfo?.let { ComponentName(it.packageName, it.name) }
        if (component == null || component.packageName != app.packageName) {
            if (intent.action != REQUEST_PERMISSIONS)
                println("host: outside activity ${intent.action} ${intent.data ?: ""} ${intent.type ?: ""}")
            outside.add(top to intent)
            return
        }
        val caller = top
        if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) {
            stack.toList().forEach { it.get().finish() }
        } else if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0) {
            val i = stack.indexOfLast { it.get().javaClass.name == component.className }
            if (i >= 0) stack.drop(i).forEach { it.get().finish() }
        }
        caller?.let { if (!it.isFinishing && !inBackground) stack.last().pause().stop() }
        inBackground = false
        @Suppress("UNCHECKED_CAST")
        val controller = Robolectric.buildActivity(Class.forName(component.className) as Class<Activity>, intent)
        started.add(controller.get().javaClass)
        stack.add(controller)
        controller.setup()
        if (requestCode >= 0 && caller != null) callers[controller.get()] = caller to intent
    }

    /** The app's activities in the order they were started. */
    val started = mutableListOf<Class<out Activity>>()

    /** Intents the app sent outside itself (permission request, mail, share, settings, picker ...)
     *  with the activity that sent them, newest last. */
    val outside = mutableListOf<Pair<Activity?, Intent>>()

    private fun finishActivities(): Boolean {
        val done = stack.filter { it.get().isFinishing || it.get().isDestroyed }
        if (done.isEmpty()) return false
        val wasTop = stack.last() in done
        done.forEach { c ->
            stack.remove(c)
            val activity = c.get()
            if (!activity.isDestroyed) c.pause().stop().destroy()
            callers.remove(activity)?.let { (caller, intent) ->
                val shadow = shadowOf(activity)
                shadowOf(caller).receiveResult(intent, shadow.resultCode, shadow.resultIntent)
            }
        }
        if (wasTop && !inBackground) stack.lastOrNull()?.let { if (!it.get().isFinishing) it.restart().resume() }
        return true
    }

    /** The Home key: the app's activities stop, the app is in the background. */
    fun home() {
        if (!inBackground) stack.lastOrNull()?.pause()?.stop()
        inBackground = true
        // The app learns it is in the background 700 ms after its last activity stopped.
        settle(1000)
    }

    /** The app's icon in the launcher: its task comes to the front, or the app starts anew. */
    fun launcher() {
        if (inBackground && stack.isNotEmpty()) {
            inBackground = false
            stack.last().restart().resume()
        } else if (stack.isEmpty()) {
            startActivity(app.packageManager.getLaunchIntentForPackage(app.packageName)!!
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), -1)
        }
        settle()
    }

    /** Answers the latest outside activity (not a permission request) started for a result. */
    fun result(resultCode: Int, data: Intent?) {
        val request = outside.lastOrNull { it.second.action != REQUEST_PERMISSIONS } ?: return
        outside.remove(request)
        request.first?.let { shadowOf(it).receiveResult(request.second, resultCode, data) }
        settle()
    }

    // ---- what a user sees and does ----

    private fun dialog(): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }

    private fun popup(): PopupMenu? = ShadowPopupMenu.getLatestPopupMenu()?.takeIf { shadowOf(it).isShowing }

    private fun roots(): List<View> =
        if (inBackground) emptyList() else listOfNotNull(dialog()?.window?.decorView, top?.window?.decorView)

    private val notifications get() = app.getSystemService(NotificationManager::class.java).activeNotifications

    /** What the shade shows of a notification: its title, its (expanded) text and its sub text. */
    private fun Notification.texts() = listOf(Notification.EXTRA_TITLE, Notification.EXTRA_BIG_TEXT, Notification.EXTRA_TEXT,
        Notification.EXTRA_SUB_TEXT).mapNotNull { extras.getCharSequence(it)?.toString() }.filter { it.isNotBlank() }.distinct()

    fun screen(): String {
        val out = StringBuilder("activity: ${top?.javaClass?.simpleName}${if (inBackground) " (in the background)" else ""}\n")
        (AppUpdateManagerFactory.create(app) as FakeAppUpdateManager).let {
            if (it.isImmediateFlowVisible || it.isConfirmationDialogVisible) out.append("Play Store: the update flow is shown\n")
        }
        ShadowBiometricPrompt.getCurrentPrompt()?.let {
            out.append("fingerprint prompt: \"${it.title}\" \"${it.description}\" [${it.negativeButtonText}]\n")
        }
        if (notifications.isNotEmpty()) out.append("notifications:\n")
        notifications.forEach { n ->
            out.append(n.notification.texts().joinToString(" ", "  ", "\n") { "\"$it\"" })
        }
        permissionRequest()?.let {
            out.append("permission request: ${it.second.getStringArrayExtra(PERMISSION_NAMES)?.joinToString()}\n")
        }
        popup()?.let { p ->
            out.append("popup menu:\n")
            for (i in 0 until p.menu.size()) out.append("  \"${p.menu.getItem(i).title}\"\n")
        }
        if (!inBackground) {
            dialog()?.let { out.append("dialog:\n"); describe(it.window!!.decorView, out, "  ") }
            top?.let { out.append("window:\n"); describe(it.window.decorView, out, "  ") }
        }
        ShadowToast.getLatestToast()?.let {
            if (it !== lastToast) out.append("toast: ${ShadowToast.getTextOfLatestToast()}\n")
            lastToast = it
        }
        return out.toString()
    }

    private fun describe(v: View, out: StringBuilder, indent: String) {
        if (!v.isShown) return
        val id = if (v.id != View.NO_ID) runCatching { app.resources.getResourceEntryName(v.id) }.getOrNull() else null
        val text = (v as? TextView)?.let { if (it is EditText) it.text?.toString() else it.text?.toString() }
        if (id != null || !text.isNullOrBlank() || v is Spinner) {
            out.append(indent).append(v.javaClass.simpleName)
            id?.let { out.append(" #").append(it) }
            if (!text.isNullOrBlank()) out.append(" \"").append(text.replace("\n", " ")).append('"')
            (v as? CompoundButton)?.let { out.append(if (it.isChecked) " [on]" else " [off]") }
            (v as? TextView)?.error?.let { out.append(" error: \"").append(it).append('"') }
            (v as? Spinner)?.adapter?.let { a ->
                out.append(" choices: ").append((0 until a.count).joinToString { "\"${a.getItem(it)}\"" })
            }
            if (!v.isEnabled) out.append(" (disabled)")
            out.append('\n')
        }
        if (v is ViewGroup) for (i in 0 until v.childCount) describe(v.getChildAt(i), out, "$indent ")
    }

    /** Finds a shown view by its id name or its text, the dialog before the window; `key#n` is the
     *  n-th of several, in the order `screen` lists them. */
    fun find(key: String): View? {
        val n = Regex("(.+)#(\\d+)").matchEntire(key)
        val name = n?.groupValues?.get(1) ?: key
        val index = n?.groupValues?.get(2)?.toInt()?.minus(1) ?: 0
        val id = app.resources.getIdentifier(name, "id", app.packageName)
        for (root in roots()) {
            if (id != 0) findShown(root) { it.id == id }.getOrNull(index)?.let { return it }
            findShown(root) { (it as? TextView)?.text?.toString() == name }.getOrNull(index)?.let { return it }
        }
        return null
    }

    private fun findShown(v: View, match: (View) -> Boolean): List<View> {
        if (!v.isShown) return emptyList()
        val found = listOfNotNull(v.takeIf(match))
        return if (v is ViewGroup) found + (0 until v.childCount).flatMap { findShown(v.getChildAt(it), match) } else found
    }

    /** A finger on [key]'s view (as `tap`, also where this small screen shows it below the fold):
     *  down at its middle, moved by ([dx], [dy]) of its size, held [ms] of the phone's clock, then
     *  lifted. Robolectric draws animation frames ahead of the clock unless its Choreographer is
     *  paused; paused, a frame comes each 16 ms of the clock. */
    fun touch(key: String, dx: Float = 0f, dy: Float = 0f, ms: Long = 200): Boolean {
        val v = find(key) ?: return false
        val down = SystemClock.uptimeMillis()
        fun send(action: Int, step: Float) = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action,
            v.width * (0.5f + dx * step), v.height * (0.5f + dy * step), 0).let { v.dispatchTouchEvent(it); it.recycle() }
        fun frame() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        send(MotionEvent.ACTION_DOWN, 0f)
        ShadowChoreographer.setPaused(true)
        try {
            if (dx != 0f || dy != 0f) for (i in 1..10) { frame(); send(MotionEvent.ACTION_MOVE, i / 10f) }
            repeat((ms / 16).toInt()) { frame() }
        } finally {
            ShadowChoreographer.setPaused(false)
        }
        send(MotionEvent.ACTION_UP, 1f)
        settle()
        return true
    }

    /** Picks [entry] in a spinner's list, as its drop-down would. */
    fun choose(key: String, entry: String): Boolean {
        val list = find(key) as? Spinner ?: return false
        val i = (0 until list.adapter.count).firstOrNull { list.adapter.getItem(it).toString() == entry }
        if (i == null || !enabled(list)) return false
        list.setSelection(i)
        settle()
        return true
    }

    /** Whether the view and each of its parents take touches. */
    fun enabled(v: View) = generateSequence(v) { it.parent as? View }.all { it.isEnabled }

    /** Puts a copy of [file] on the phone's storage, in its Download folder. */
    fun store(file: File): File {
        @Suppress("DEPRECATION")
        val folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).apply { mkdirs() }
        return file.copyTo(File(folder, file.name), overwrite = true)
    }

    fun tap(key: String, long: Boolean = false): Boolean {
        popup()?.let { p ->
            for (i in 0 until p.menu.size()) {
                val item = p.menu.getItem(i)
                if (item.title == key) {
                    p.dismiss(); shadowOf(p).onMenuItemClickListener?.onMenuItemClick(item); settle(); return true
                }
            }
        }
        var v = find(key)
        if (v == null) {
            // a notification in the shade: its intent is sent, an auto-cancel one goes
            notifications.firstOrNull { key in it.notification.texts() }?.let { n ->
                if (n.notification.flags and Notification.FLAG_AUTO_CANCEL != 0)
                    app.getSystemService(NotificationManager::class.java).cancel(n.tag, n.id)
                n.notification.contentIntent?.send()
                settle()
                return true
            }
            if (inBackground) return false
            // a menu item of the action bar
            val id = app.resources.getIdentifier(key, "id", app.packageName).takeIf { it != 0 }
                ?: top?.let { a -> shadowOf(a).optionsMenu?.let { m ->
                    (0 until m.size()).map { m.getItem(it) }.firstOrNull { it.title == key }?.itemId } }
            val ok = id != null && top?.let { shadowOf(it).clickMenuItem(id) } == true
            settle()
            return ok
        }
        while (v != null && !(if (long) v.isLongClickable else v.isClickable) && v.parent is View) v = v.parent as View
        if (v != null && !enabled(v)) return false
        v?.let { if (long) it.performLongClick() else it.performClick() }
        settle()
        return v != null
    }

    fun type(key: String, text: String): Boolean {
        val v = find(key) as? TextView ?: return false
        v.text = text
        settle()
        return true
    }

    fun back() {
        val d = dialog()
        if (d != null) d.onBackPressed() else top?.onBackPressed()
        settle()
    }

    private fun permissionRequest() = outside.lastOrNull { it.second.action == REQUEST_PERMISSIONS }

    /** Answers the newest permission request as the user would, in the platform's dialog. */
    fun permission(grant: Boolean) {
        val request = permissionRequest() ?: return
        outside.remove(request)
        val names = request.second.getStringArrayExtra(PERMISSION_NAMES) ?: return
        if (grant) shadowOf(app).grantPermissions(*names) else shadowOf(app).denyPermissions(*names)
        // After a plain denial the platform offers to explain the request before it asks again.
        names.forEach { shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(it, !grant) }
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        request.first?.let {
            shadowOf(it).receiveResult(request.second, Activity.RESULT_OK, Intent()
                .putExtra(PERMISSION_NAMES, names).putExtra(PERMISSION_RESULTS, IntArray(names.size) { result }))
        }
        settle()
    }

    /** The phone's position, as its location provider reports it. */
    fun location(latitude: Double, longitude: Double) {
        val manager = app.getSystemService(LocationManager::class.java)
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            time = System.currentTimeMillis()
        })
        settle()
    }

    fun shot(file: File) {
        val root = (dialog()?.window ?: top?.window)?.decorView ?: return
        val bitmap = Bitmap.createBitmap(maxOf(root.width, 1), maxOf(root.height, 1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
