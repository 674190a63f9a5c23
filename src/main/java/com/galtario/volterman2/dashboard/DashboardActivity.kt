/*
 * Hosts the dashboard screen: it picks the light or dark theme before inflation, wires a
 * navigation host and drawer into the toolbar, then turns DashboardViewModel events into activity
 * launches or in-host navigation. onCreate must call initToolbarAndNavigation before any observer
 * or destination listener touches navController, since that field is only assigned there. A
 * destination listener switches the toolbar between the dashboard's custom drawer icon with logo
 * and a titled back arrow elsewhere. Back presses pass through the help overlay, the drawer and
 * the view model's gate, in that order.
 */
package com.galtario.volterman2.dashboard

import android.content.Context
import android.content.Intent
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupActionBarWithNavController

import com.galtario.volterman2.HelpWrapper
import com.galtario.volterman2.R
import com.galtario.volterman2.VoltermanRepository
import com.galtario.volterman2.adapters.SettingsAdapter
import com.galtario.volterman2.camera.CameraActivity
import com.galtario.volterman2.connection.ConnectionActivity
import com.galtario.volterman2.memory.MemoryActivity
import com.galtario.volterman2.model.PushNotificationModel
import com.galtario.volterman2.tracking.TrackingActivity
import com.galtario.volterman2.utils.AlarmUtils
import com.galtario.volterman2.utils.AppTheme
import com.galtario.volterman2.utils.AttrUtils
import com.galtario.volterman2.utils.HintType
import com.galtario.volterman2.utils.NotificationUtils
import com.galtario.volterman2.utils.VoltermanUtils
import com.galtario.volterman2.view.AlarmRingingActivity

class DashboardActivity : AppCompatActivity() {

    companion object {

        /**
         * Public, unlike the three keys below; newIntentWithAlarm sets both.
         */
        const val EXTRA_ENABLE_ALARM = "DashboardActivity.EnableAlarm"
        const val EXTRA_FORCE_ALARM = "DashboardActivity.ForceAlarm"
        private const val EXTRA_PUSH = "DashboardActivity.Push"
        private const val EXTRA_START_DOWNLOAD = "DashboardActivity.StartDownload"
        private const val EXTRA_TRACKING = "DashboardActivity.Tracking"

        /**
         * NEW_TASK lets this intent be started from a non-activity context; CLEAR_TOP removes
         * activities stacked above an existing dashboard in the task instead of piling on another
         * copy. Every extra is written, even at its default, so readers find false rather than a
         * missing key.
         */
        fun newIntent(context: Context, startDownload: Boolean = false, push: PushNotificationModel? = null, openTracking: Boolean = false): Intent {
            return Intent(context, DashboardActivity::class.java)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra(EXTRA_START_DOWNLOAD, startDownload)
                .putExtra(EXTRA_PUSH, push)
                .putExtra(EXTRA_TRACKING, openTracking)
        }

        /**
         * Starts from newIntent with all defaults, so the download and tracking extras are false
         * and no push is attached.
         */
        fun newIntentWithAlarm(context: Context, forceAlarm: Boolean): Intent {
            return newIntent(context).putExtra(EXTRA_ENABLE_ALARM, true).putExtra(EXTRA_FORCE_ALARM, forceAlarm)
        }

    }

    private lateinit var dashboardViewModel: DashboardViewModel
    /**
     * Assigned in initToolbarAndNavigation; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var navController: NavController
    private lateinit var appBarConfiguration: AppBarConfiguration

    override fun onCreate(savedInstanceState: Bundle?) {

        // The theme has to be set before super.onCreate and setContentView, so the inflated views
        // and lookups such as statusBarBackgroundColor resolve against it.
        when (VoltermanUtils.getAppMode(this@DashboardActivity)) {
            AppTheme.Light -> setTheme(R.style.LightMode)
            AppTheme.Dark -> setTheme(R.style.DarkModeTheme)
        }

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dashboard)

        initToolbarAndNavigation()

        // The provider is scoped to this activity, so the same view model and its LiveData values
        // survive recreation such as rotation.
        dashboardViewModel = ViewModelProvider(this).get(DashboardViewModel::class.java)

        dashboardViewModel.setLifecycle(this.lifecycle)

        // INVISIBLE rather than GONE keeps the bar's layout space while hidden.
        dashboardViewModel.isLoading.observe(this, {
            findViewById<ProgressBar>(R.id.progressBar).visibility = if (it) View.VISIBLE else View.INVISIBLE
        })

        // Only true values act, as a toggle: if the repository says the alarm is ringing it is
        // marked not ringing and the sound stopped, otherwise the ringing screen opens with the
        // view model's force flag.
        dashboardViewModel.enableAlarm.observe(this, {
            if (it){
                // Comparing with true treats a null value as not ringing.
                if (VoltermanRepository.getInstance().isAlarmRinging.value == true) {
                    VoltermanRepository.getInstance().isAlarmRinging.onNext(false)
                    AlarmUtils.getInstance().stopAlarmRinging()
                } else {
                    startActivity(AlarmRingingActivity.newIntentWithAlarm(this, dashboardViewModel.isForceAlarm))
                }
            }
        })

        dashboardViewModel.hasFirmwareUpgrade.observe(this, {
            findViewById<ImageView>(R.id.textViewFirmwareUpgradeBadge).visibility = if (it) View.VISIBLE else View.INVISIBLE
        })

        // Camera, Memory, Tracking and NewConnection leave for their own activities, Hotspot stays
        // inside the nav host; any other page falls to the empty branch.
        dashboardViewModel.pageNavigation.observe(this, {
            when (it) {
                DashboardPage.Camera -> {
                    startActivity(CameraActivity.newIntent(this))
                }
                DashboardPage.Memory -> {
                    startActivity(MemoryActivity.newIntent(this))
                }
                DashboardPage.Tracking -> {
                    startActivity(TrackingActivity.newIntent(this))
                }
                DashboardPage.Hotspot -> {
                    navController.navigate(DashboardFragmentDirections.actionDashboardToHotspot())
                }
                DashboardPage.NewConnection -> {
                    startActivity(ConnectionActivity.newIntentTop(this))
                }
                else -> {
                }
            }
        })

        // Each listed settings item navigates within the nav host through an action generated for
        // the dashboard destination; unlisted items do nothing.
        dashboardViewModel.settingsPageNavigation.observe(this, {
            when (it) {
                SettingsAdapter.ItemId.HistoryLog -> {
                    navController.navigate(DashboardFragmentDirections.actionDashboardToHistoryLog())
                }
                SettingsAdapter.ItemId.ContactUs -> {
                    navController.navigate(DashboardFragmentDirections.actionDashboardToContactUs())
                }
                SettingsAdapter.ItemId.Security -> {
                    navController.navigate(DashboardFragmentDirections.actionDashboardToSecurity())
                }
                SettingsAdapter.ItemId.FirmwareUpdate -> {
                    navController.navigate(DashboardFragmentDirections.actionDashboardToFirmwareUpdate())
                }
                else -> {
                }
            }
        })

        // The emitted value is ignored; each emission pops one level of the nav host.
        dashboardViewModel.navigateUp.observe(this, {
            navController.navigateUp()
        })

        // NavController also calls this once right after registration for the current destination,
        // so the dashboard state is re-applied at startup and after recreation.
        navController.addOnDestinationChangedListener { _, destination, _ ->
            supportActionBar?.setDisplayShowCustomEnabled(destination.id == R.id.nav_dashboard)
            supportActionBar?.setDisplayHomeAsUpEnabled(destination.id != R.id.nav_dashboard)

            supportActionBar?.setDisplayShowCustomEnabled(destination.id == R.id.nav_dashboard)
            supportActionBar?.setDisplayShowTitleEnabled(destination.id != R.id.nav_dashboard)

            // The drawer can only be used on the dashboard; LOCKED_CLOSED elsewhere also blocks
            // the edge swipe, leaving the back arrow as the way out.
            if (destination.id == R.id.nav_dashboard) {
                hidePageTitle()
                findViewById<DrawerLayout>(R.id.dashboardDrawerLayout).setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
            } else {
                showPageTitle()
                findViewById<DrawerLayout>(R.id.dashboardDrawerLayout).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
            }

            // The tariffs page removes the bar with GONE. Other pages restore it from the current
            // isLoading value, because the isLoading observer only fires on changes and would
            // otherwise leave the bar gone after leaving tariffs.
            if (destination.id == R.id.nav_view_tariffs) {
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            } else {
                findViewById<ProgressBar>(R.id.progressBar).visibility = if (dashboardViewModel.isLoading.value!!) View.VISIBLE else View.INVISIBLE
            }
        }

        // The view model reads the launch intent first; onStart here pairs with onStop in
        // onDestroy, so it runs once per activity creation, recreations included.
        dashboardViewModel.handleIntent(intent)

        dashboardViewModel.onStart()

        // If both extras are set, the download request wins over tracking. The notification is
        // cancelled before the target screen opens, and the push model, possibly null, is passed
        // to the camera screen. Only the first creation opens it: a recreation, as on rotation,
        // reads the same extras while the opened screen is still there.
        if (savedInstanceState == null && intent.extras?.getBoolean(EXTRA_START_DOWNLOAD) == true) {
            NotificationUtils.cancel(this)
            startActivity(CameraActivity.newIntent(this, true, intent.extras?.getParcelable(EXTRA_PUSH)))
        }else if(savedInstanceState == null && intent.extras?.getBoolean(EXTRA_TRACKING) == true){
            NotificationUtils.cancel(this)
            startActivity(TrackingActivity.newIntent(this, true))
        }

    }

    /**
     * The up arrow goes through onBackPressed so it obeys the same help, drawer and isBackEnabled
     * checks instead of navigating up directly.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Order matters: an open help overlay is dismissed first, then an open drawer is closed, and
     * only then does a normal back run. When isBackEnabled is false the press is swallowed.
     */
    override fun onBackPressed() {
        if (HelpWrapper.isShowing()) {
            // The hotspot page records the WiFiHotspot hint; any other page records both dashboard
            // hints.
            if (navController.currentDestination?.id == R.id.nav_hotspot) {
                HelpWrapper.setHintState(this, HintType.WiFiHotspot)
            } else {
                HelpWrapper.setHintState(this, HintType.Dashboard, HintType.DashboardWallet)
            }
            HelpWrapper.finish()
        } else if (findViewById<DrawerLayout>(R.id.dashboardDrawerLayout).isDrawerOpen(GravityCompat.START)) {
            findViewById<DrawerLayout>(R.id.dashboardDrawerLayout).closeDrawer(GravityCompat.START)
        } else {
            if (dashboardViewModel.isBackEnabled) {
                // The keyboard is hidden before the fragment pops so it does not stay up over the
                // previous page.
                hideKeyboard()
                super.onBackPressed()
            }
        }
    }

    override fun onDestroy() {
        dashboardViewModel.onStop()
        super.onDestroy()
    }

    private fun hideKeyboard() {
        // The content root's window token works whichever view currently holds focus.
        val view = findViewById<View>(android.R.id.content)
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    private fun initToolbarAndNavigation() {

        // Requires setContentView to have run; the cast throws if the fragment is missing or not a
        // NavHostFragment.
        val navHostFragment = supportFragmentManager.findFragmentById(R.id.dashboard_nav_fragment) as NavHostFragment
        navController = navHostFragment.navController
        // Only nav_dashboard is top-level, so it alone gets no up arrow; the drawer layout is
        // attached to the configuration.
        appBarConfiguration = AppBarConfiguration.Builder(R.id.nav_dashboard)
            .setDrawerLayout(findViewById(R.id.dashboardDrawerLayout))
            .build()
        // setupActionBarWithNavController below needs the support action bar, so this call has to
        // come first.
        setSupportActionBar(findViewById(R.id.toolbar))

        window.statusBarColor = AttrUtils.getInstance().getColorFromAttr(R.attr.statusBarBackgroundColor, this)
        setupActionBarWithNavController(navController, appBarConfiguration)
        // The drawer layout is passed only to resolve layout params; attachToRoot false keeps the
        // view free to become the action bar's custom view.
        val settingsActionBarIcon = LayoutInflater.from(this).inflate(
            R.layout.action_bar_navigation_drawer_icon,
            findViewById<DrawerLayout>(R.id.dashboardDrawerLayout),
            false
        )

        // This badge copy starts hidden.
        settingsActionBarIcon.findViewById<ImageView>(R.id.textViewFirmwareUpgradeBadge).visibility = View.GONE

        // Tapping the custom icon opens the drawer with animation; the icon is shown only on the
        // dashboard, where the drawer is unlocked.
        settingsActionBarIcon.findViewById<ConstraintLayout>(R.id.settingsIconView)
            .setOnClickListener {
                findViewById<DrawerLayout>(R.id.dashboardDrawerLayout).openDrawer(GravityCompat.START, true)
            }
        supportActionBar?.customView = settingsActionBarIcon
        // setDisplayOptions replaces every display flag with DISPLAY_SHOW_CUSTOM alone; the calls
        // after it spell out the dashboard's start state.
        supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        supportActionBar?.setDisplayShowCustomEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
    }

    /**
     * Clearing the subtitle on each call means no page inherits one.
     */
    private fun showPageTitle() {
        supportActionBar?.setDisplayShowTitleEnabled(true)
        supportActionBar?.subtitle = null
        changeHomeIconColor()
        findViewById<ImageView>(R.id.toolbarLogo).visibility = View.GONE
    }

    /**
     * Tints the back drawable with the theme's homeIconColor; API 29 and up use
     * BlendModeColorFilter, older versions the PorterDuff overload. SRC_ATOP keeps the icon's
     * shape and replaces its color.
     */
    private fun changeHomeIconColor() {
        val upArrow: Drawable? = ContextCompat.getDrawable(this, R.drawable.ic_back)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            upArrow?.colorFilter = BlendModeColorFilter(
                AttrUtils.getInstance().getColorFromAttr(R.attr.homeIconColor, this), BlendMode.SRC_ATOP
            )
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            upArrow?.setColorFilter(
                (AttrUtils.getInstance().getColorFromAttr(R.attr.homeIconColor, this)),
                PorterDuff.Mode.SRC_ATOP
            )
        }
        // The tinted drawable replaces the default up arrow set by
        // setupActionBarWithNavController.
        supportActionBar?.setHomeAsUpIndicator(upArrow)
    }

    /**
     * The up arrow is left as is, since the destination listener turns home-as-up off on the
     * dashboard.
     */
    private fun hidePageTitle() {
        supportActionBar?.setDisplayShowTitleEnabled(false)
        findViewById<ImageView>(R.id.toolbarLogo).visibility = View.VISIBLE
    }

}
