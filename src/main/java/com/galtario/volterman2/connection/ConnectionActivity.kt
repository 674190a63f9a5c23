/*
 * Runs the device-connection flow on screen. It applies the saved theme, sets up a Navigation host
 * and toolbar, then turns ConnectionViewModel LiveData events into fragment moves, dialogs, or a
 * hand-off to another activity. Callers build the launch Intent with the companion factories;
 * onCreate and the EndConnection branch read those extras back. The view model gets the activity
 * lifecycle, is told to start from onStart and to stop from onDestroy. Order in onCreate matters:
 * the theme goes before super.onCreate, and navigation is set up before any observer can touch
 * navController.
 */
package com.galtario.volterman2.connection

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavController
import androidx.navigation.NavOptions
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupActionBarWithNavController
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.tbruyelle.rxpermissions2.RxPermissions
import com.galtario.volterman2.R
import com.galtario.volterman2.dashboard.DashboardActivity
import com.galtario.volterman2.forceUpgrade.ForceUpgradeActivity
import com.galtario.volterman2.model.PushNotificationModel
import com.galtario.volterman2.utils.AppTheme
import com.galtario.volterman2.utils.AttrUtils
import com.galtario.volterman2.utils.VoltermanUtils
import com.galtario.volterman2.view.ManageDeviceActivity

class ConnectionActivity : AppCompatActivity() {

    companion object {
        private val LOG_TAG = ConnectionActivity::class.java.simpleName

        private const val EXTRA_IS_NEW_DEVICE = "isNewDevice"
        private const val EXTRA_START_DOWNLOAD = "ConnectionActivity.StartDownload"
        private const val EXTRA_PUSH = "ConnectionActivity.Push"

        /**
         * Stores all three extras every time. A null push is stored as a null extra, so the
         * EndConnection branch later forwards null to the dashboard.
         */
        fun newIntent(
            context: Context,
            newDevice: Boolean = false,
            startDownload: Boolean = false,
            push: PushNotificationModel? = null
        ): Intent {
            return Intent(context, ConnectionActivity::class.java).apply {
                putExtra(EXTRA_IS_NEW_DEVICE, newDevice)
                putExtra(EXTRA_START_DOWNLOAD, startDownload)
                putExtra(EXTRA_PUSH, push)
            }
        }

        /**
         * CLEAR_TOP removes activities above an existing ConnectionActivity in the task, and
         * NEW_TASK lets this Intent be started from a non-activity Context.
         */
        fun newIntentTop(
            context: Context,
            newDevice: Boolean = false,
            startDownload: Boolean = false,
            push: PushNotificationModel? = null
        ) =
            newIntent(context, newDevice, startDownload, push).setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
            )
    }

    /**
     * Assigned in initNavigation, which onCreate calls before registering the observers that
     * navigate with it.
     */
    private lateinit var navController: NavController
    private var appBarConfiguration: AppBarConfiguration? = null
    private lateinit var connectionViewModel: ConnectionViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be applied before super.onCreate and setContentView so inflated views and
        // resolved attributes use it. Any other mode keeps the manifest theme.
        when (VoltermanUtils.getAppMode(this)) {
            AppTheme.Light -> setTheme(R.style.LightMode)
            AppTheme.Dark -> setTheme(R.style.DarkModeTheme)
            else -> {
            }
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_connection)

        //init navigation
        initNavigation()

        //Init ViewModel
        connectionViewModel =
            ViewModelProvider(this).get(ConnectionViewModel::class.java)
        connectionViewModel.apply {
            setLifecycle(this@ConnectionActivity.lifecycle)
            (intent.extras)?.let {
                isNewDevice = it.getBoolean(EXTRA_IS_NEW_DEVICE)
            }
            // Only true values trigger a request. The subscriber ignores the emitted grant result,
            // so startConnecting runs after the prompt whether the user allows or denies it.
            askLocationPermission.observe(this@ConnectionActivity, {
                if (it) {
                    RxPermissions(this@ConnectionActivity)
                        .request(
                            Manifest.permission.ACCESS_FINE_LOCATION
                        )
                        .subscribe {
                            startConnecting()
                        }
                }
            })
            pageNavigation.observe(this@ConnectionActivity, {
                Log.d(LOG_TAG, it.name)
                if (it != null) {
                    when (it) {
                        ConnectionPage.Connecting -> {
                            // Skips navigating when already on the connecting screen. Single-top
                            // also stops a second copy being stacked.
                            if (navController.currentDestination?.id != R.id.nav_connecting) {
                                navController.navigate(
                                    DeviceNotFoundFragmentDirections.actionDeviceNotFoundToConnecting(),
                                    NavOptions.Builder().setLaunchSingleTop(true).build()
                                )
                            }
                        }
                        ConnectionPage.PairingStart -> {
                            Log.d(
                                LOG_TAG, "Current: ${
                                    navController.currentDestination?.label
                                }"
                            )
                            // Uses the action defined on the connecting destination. The log line
                            // above records which destination the controller is actually on at
                            // that moment.
                            navController.navigate(ConnectingFragmentDirections.actionConnectingToPairingStart())
                        }
                        ConnectionPage.Pairing -> {
                            navController.navigate(
                                PairingStartFragmentDirections
                                    .actionPairingStartToPairing()
                            )
                        }
                        // The action is chosen by the current screen. From pairing it uses
                        // pairing's own action. When already on device-not-found nothing happens,
                        // so repeated events don't stack copies. From any other screen, such as
                        // connecting, it uses the connecting action.
                        ConnectionPage.DeviceNotFound -> {
                            val currentDestination = navController.currentDestination
                            if (currentDestination?.id == R.id.nav_pairing)
                                navController.navigate(PairingFragmentDirections.actionPairingToDeviceNotFound())
                            else if (currentDestination?.id != R.id.nav_device_not_found)
                                navController.navigate(
                                    ConnectingFragmentDirections.actionConnectingToDeviceNotFound()
                                )
                        }
                        ConnectionPage.FAQ -> {
                            showFAQDialog()
                        }
                        ConnectionPage.LocationDialog -> {
                            showLocationDialog()
                        }
                        ConnectionPage.EndConnection -> {
                            // Passes the start-download flag (false if absent) and the push model
                            // on to the dashboard. Then it finishes, so this flow is not left in
                            // the back stack.
                            startActivity(
                                DashboardActivity.newIntent(
                                    this@ConnectionActivity,
                                    intent?.extras?.getBoolean(EXTRA_START_DOWNLOAD)
                                        ?: false,
                                    intent?.extras?.getParcelable<PushNotificationModel>(EXTRA_PUSH)
                                )
                            )
                            finish()
                        }
                        ConnectionPage.Cancel -> {
                            // Cancel and Upgrade also finish this activity, because each hands the
                            // user off to another screen for good.
                            startActivity(ManageDeviceActivity.newIntentInTop(this@ConnectionActivity))
                            finish()
                        }
                        ConnectionPage.Upgrade -> {
                            startActivity(ForceUpgradeActivity.newIntent(this@ConnectionActivity))
                            finish()
                        }
                        else -> {
                        }
                    }
                    // Runs after every non-null event. Navigating through
                    // setupActionBarWithNavController can show the up arrow on non-start
                    // destinations, so it is hidden again here.
                    supportActionBar?.setDisplayHomeAsUpEnabled(false)
                    supportActionBar?.setDisplayShowCustomEnabled(false)
                }
            })
        }
    }

    override fun onStart() {
        super.onStart()
        // Forwards the start callback so the view model can begin its work each time the screen
        // becomes visible.
        connectionViewModel.onStart()
    }

    /**
     * Back does nothing here. The user leaves this screen only through EndConnection, Cancel or
     * Upgrade events.
     */
    @Suppress("OVERRIDE_DEPRECATION")
    override fun onBackPressed() {

    }

    private fun initNavigation() {
        val navHostFragment =
            supportFragmentManager.findFragmentById(R.id.connection_nav_fragment) as NavHostFragment
        navController = navHostFragment.navController
        appBarConfiguration =
            AppBarConfiguration
                .Builder(navController.graph)
                .setOpenableLayout(null)
                .setFallbackOnNavigateUpListener { false }
                .build()
        // Set up ActionBar
        setSupportActionBar(findViewById(R.id.toolbar))
        setupActionBarWithNavController(navController)
        // Clears the title that setupActionBarWithNavController applies from the destination
        // label. The same two flags are re-cleared after each navigation event.
        supportActionBar?.setTitle(null)
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        supportActionBar?.setDisplayShowCustomEnabled(false)
        //Set StatusBar Color
        window.statusBarColor = AttrUtils.getInstance().getColorFromAttr(
            R.attr.statusBarBackgroundColor, this
        )
    }

    private fun showFAQDialog() {
        // show builds and displays the dialog right away. getCustomView then returns the inflated
        // faq layout, whose WebView is set up below.
        val dialog = MaterialDialog(this).show {
            title(R.string.dialog_title_faq)
            cornerRadius(2f)
            customView(R.layout.faq_custom_view)
            negativeButton(R.string.dialog_button_close, click = CloseFaqDialog)
        }

        val customView = dialog.getCustomView()
        customView.findViewById<WebView>(R.id.FAQWebView).settings.javaScriptEnabled = true
        customView.findViewById<WebView>(R.id.FAQWebView).loadUrl("https://appvendor.example/faq/?mobile=1")
        // FaqWebViewClient receives the whole custom view, not just the WebView, so it can reach
        // other views in the same layout.
        customView.findViewById<WebView>(R.id.FAQWebView).webViewClient =
            FaqWebViewClient(customView)
    }

    private fun showLocationDialog() {
        MaterialDialog(this).show {
            title(R.string.dialog_title_alert)
            message(R.string.dialog_content_turn_location_service_on)
            positiveButton(R.string.button_continue)
            // Pressing the positive button calls startConnecting again, the same entry point the
            // permission request uses.
            positiveButton {
                connectionViewModel.startConnecting()
            }
        }
    }

    override fun onDestroy() {
        Log.d(LOG_TAG, "ConnectionActivity.onDestroy")
        // Called on every destroy, including configuration changes where ViewModelProvider keeps
        // the same view model for the new activity instance.
        connectionViewModel.onStop()
        super.onDestroy()
    }
}
