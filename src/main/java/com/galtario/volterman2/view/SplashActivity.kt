/*
 * Decides which screen the app opens on and then gets out of the way. Each time the screen comes
 * to the foreground, onResume either shows the unlock screen or asks SplashViewModel to work out a
 * start type. The startApplication observer turns that type into the next activity and usually
 * finishes the splash. onActivityResult handles two results: the unlock screen's result sets
 * isUnlocked for the next onResume, and a successful Play in-app update starts the routing again.
 */
package com.galtario.volterman2.view

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.galtario.volterman2.connection.ConnectionActivity
import com.galtario.volterman2.dashboard.DashboardActivity
import com.galtario.volterman2.model.PushNotificationModel
import com.galtario.volterman2.utils.AppStartType
import com.galtario.volterman2.utils.AuthState
import com.galtario.volterman2.utils.NotificationUtils
import com.galtario.volterman2.utils.VoltermanUtils
import com.galtario.volterman2.viewmodel.SplashViewModel

class SplashActivity : AppCompatActivity() {

    companion object {
        /**
         * Builds an intent that uses CLEAR_TOP together with NEW_TASK. An existing SplashActivity
         * in the task comes to the front, and every activity above it is removed. The three
         * arguments travel as extras.
         */
        fun newIntentOnTop(
            context: Context,
            startDownload: Boolean = false,
            push: PushNotificationModel? = null,
            openTracking: Boolean = false
        ) = Intent(context, SplashActivity::class.java)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(EXTRA_START_DOWNLOAD, startDownload)
                .putExtra(EXTRA_PUSH, push)
                .putExtra(EXTRA_TRACKING, openTracking)
        /**
         * Request code passed to the update flow; onActivityResult compares against it so that
         * only an OK update result re-runs the routing.
         */
        const val UPDATE_REQUEST_CODE = 998
        const val EXTRA_START_DOWNLOAD = "SplashActivity.StartDownload"
        const val EXTRA_TRACKING = "SplashActivity.Tracking"
        /**
         * Read only in onCreate, where it is passed to ConnectionActivity as a Parcelable.
         */
        private const val EXTRA_PUSH = "SplashActivity.Push"
    }

    private lateinit var splashViewModel: SplashViewModel
    /**
     * Set only by a successful unlock result and never reset, so later resumes of this instance
     * skip the unlock screen.
     */
    private var isUnlocked = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        splashViewModel = ViewModelProvider(this).get(SplashViewModel::class.java)
        splashViewModel.setLifecycle(lifecycle)

        // Observed with the activity as owner, so start types are delivered only while it is
        // started.
        splashViewModel.startApplication.observe(this, {
            when (it.type) {
                // Main and ManageDevice start and finish inside the needPermission callback, so
                // the splash stays open until that callback runs.
                AppStartType.Main -> splashViewModel.needPermission(this) {
                    startActivity(
                            ConnectionActivity.newIntentTop(
                                    this,
                                    startDownload = intent.extras?.getBoolean(EXTRA_START_DOWNLOAD)
                                            ?: false,
                                    push = intent.extras?.getParcelable(EXTRA_PUSH)
                            )
                    )
                    finish()
                }
                AppStartType.ManageDevice -> splashViewModel.needPermission(this) {
                    startActivity(ManageDeviceActivity.newIntent(this))
                    finish()
                }
                // Authentication and Tracking launch straight away, with no permission step.
                AppStartType.Authentication -> {
                    startActivity(AuthenticationActivity.newIntent(this))
                    finish()
                }
                AppStartType.Tracking -> {
                    startActivity(DashboardActivity.newIntent(this, openTracking = true))
                    finish()
                }
                // Does not finish. The splash waits for the update flow's result in
                // onActivityResult.
                AppStartType.Update -> {
                    updateApplication()
                }
                else -> {}
            }
        })
        // Runs on every create, including re-creation after a configuration change.
        NotificationUtils.cancelAlarm(this)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, not only on first start, so the routing is re-evaluated each time
        // the screen returns to the foreground. With the app lock on, the unlock screen comes
        // first and the routing follows once it reports success.
        if (VoltermanUtils.getSecurityModeSwitchState(this) && !isUnlocked) {
            startActivityForResult(
                MainSecurityActivity.newIntent(this, VoltermanUtils.getSecurityModeType(this)),
                AuthState.StartAuth.code
            )
        } else {
            splashViewModel.startApplication(intent)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        // A failed or cancelled update does not match here and falls through to super, leaving the
        // routing untouched.
        if (requestCode == UPDATE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            splashViewModel.startApplication(intent)
        } else if (requestCode == AuthState.StartAuth.code && resultCode == AuthState.AuthSucceed.code) {
            // onResume, which follows, runs the routing.
            isUnlocked = true
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    fun updateApplication() {

        // appUpdateInfo is an asynchronous Play Core task. No failure listener is attached, so a
        // failed lookup starts nothing and leaves the splash showing.
        var appUpdateManager = AppUpdateManagerFactory.create(this)
        var appUpdateInfo = appUpdateManager.appUpdateInfo

        // Starts the immediate update flow once the update info is available.
        appUpdateInfo.addOnSuccessListener { appUpdateInfo ->
            appUpdateManager.startUpdateFlowForResult(
                appUpdateInfo,

                AppUpdateType.IMMEDIATE,

                this,

                UPDATE_REQUEST_CODE
            )
        }
    }
}
