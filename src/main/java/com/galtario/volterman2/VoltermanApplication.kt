/*
 * Sets up process-wide state at startup and tracks activity transitions. onCreate stores a weak
 * reference to itself and registers as a process lifecycle observer. It then initialises native
 * library loading, RxJava error logging and the photo picker, and starts VoltermanService. Process
 * start and stop events are forwarded to the repository's appState subject. Activity callbacks
 * keep the last started and last paused activities for activity() and isFromTrackingActivity().
 */
package com.galtario.volterman2

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner

import com.facebook.soloader.SoLoader
import com.miguelbcr.ui.rx_paparazzo2.RxPaparazzo
import com.galtario.volterman2.tracking.TrackingActivity
import com.galtario.volterman2.utils.VoltermanUtils

import io.reactivex.plugins.RxJavaPlugins

import java.lang.ref.WeakReference

class VoltermanApplication : Application(), LifecycleObserver {
    private var previousActivity: Activity? = null
    private var currentActivity: Activity? = null

    override fun onCreate() {
        super.onCreate()
        application = WeakReference(this)
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        // The saved light or dark mode, for the screens that follow the repository's theme.
        voltermanRepository.theme.onNext(VoltermanUtils.getAppMode(this))
        SoLoader.init(this, false)
        // Errors that RxJava cannot deliver to a subscriber are only logged under TAG instead of
        // reaching the default handler.
        RxJavaPlugins.setErrorHandler { t ->
            Log.e(TAG, "RxJavaPlugins", t)
        }
        RxPaparazzo.register(this)

        Intent(this, VoltermanService::class.java).also {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From Android O, background service starts are restricted, so the service is
                // started as a foreground service and must then call startForeground promptly.
                startForegroundService(it)
            } else {
                startService(it)
            }
        }
        // Keep track of the started and the last paused activity
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityPaused(activity: Activity) {
                // These are strong references, so an activity object stays reachable here until
                // another callback replaces it.
                previousActivity = activity
            }

            override fun onActivityStarted(activity: Activity) {
                currentActivity = activity
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

            override fun onActivityResumed(activity: Activity) {}

            override fun onActivityStopped(activity: Activity) {}

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    /**
     * ProcessLifecycleOwner sends ON_STOP only after the last activity stops, with a short delay,
     * so quick switches between activities do not emit Backgrounded.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onAppBackgrounded() {
        voltermanRepository.appState.onNext(ApplicationState.Backgrounded)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onAppForegrounded() {
        voltermanRepository.appState.onNext(ApplicationState.Foregrounded)
    }

    fun isFromTrackingActivity(): Boolean {
        // Returns false when no activity has been paused yet, since null is not a
        // TrackingActivity.
        return previousActivity is TrackingActivity
    }

    fun activity(): Activity? {
        return currentActivity
    }

    companion object {
        val TAG: String = VoltermanApplication::class.java.simpleName
        /**
         * Set in onCreate; it is weak, so this static field does not by itself keep the
         * application object reachable.
         */
        var application: WeakReference<VoltermanApplication>? = null
        @JvmStatic
        val voltermanRepository = VoltermanRepository.getInstance()
    }
}
