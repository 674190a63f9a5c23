/*
 * Hosts a navigation-graph-driven flow for managing a device. It applies the saved light or dark
 * theme before any view is inflated, records from the launch intent whether it was opened from
 * authentication or settings, and wires the toolbar to the NavController. A destination listener
 * then shows or hides the action bar, title, up arrow and help icon for each screen. Public
 * methods let other code block the system back button or show a tinted up arrow. The view model is
 * obtained in onCreate and told to stop in onDestroy.
 */
package com.galtario.volterman2.view

import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.navigateUp
import androidx.navigation.ui.setupActionBarWithNavController
import com.galtario.volterman2.R
import com.galtario.volterman2.utils.AppTheme
import com.galtario.volterman2.utils.AttrUtils
import com.galtario.volterman2.utils.VoltermanUtils
import com.galtario.volterman2.viewmodel.device.ManageDeviceViewModel
import androidx.appcompat.app.AppCompatActivity

class ManageDeviceActivity : AppCompatActivity() {

    private lateinit var navController: NavController
    private lateinit var manageDeviceViewModel: ManageDeviceViewModel
    private lateinit var appBarConfiguration: AppBarConfiguration
    /**
     * Read by onBackPressed; while true, system back presses are swallowed.
     */
    private var isBackDisabled: Boolean = false
    /**
     * Assigned in onCreate from the intent extra, so reading it before onCreate throws.
     */
    lateinit var from: ManageDeviceFrom

    companion object {
        private const val EXTRA_FROM = "ManageDeviceActivity.From"

        fun newIntent(
            context: Context,
            from: ManageDeviceFrom = ManageDeviceFrom.Authentication
        ): Intent {
            val intent = Intent(context, ManageDeviceActivity::class.java)
            // Stores the enum's Int value, which onCreate maps back to an entry.
            intent.putExtra(EXTRA_FROM, from.value)
            return intent
        }

        /**
         * Adds no EXTRA_FROM, so onCreate falls back to Authentication.
         */
        fun newIntentInTop(context: Context): Intent {
            return Intent(context, ManageDeviceActivity::class.java)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        val mode = VoltermanUtils.getAppMode(this)
        // The theme must be set before super.onCreate and setContentView so inflated views use it;
        // other modes keep the manifest theme.
        when (mode) {
            AppTheme.Light -> setTheme(R.style.LightMode)
            AppTheme.Dark -> setTheme(R.style.DarkModeTheme)
            else -> {}
        }
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_manage_device)

        manageDeviceViewModel = ViewModelProvider(this).get(ManageDeviceViewModel::class.java)

        // getInt returns 0 when the extra is missing, which equals Authentication's value, and any
        // unknown code such as 5 also maps to Authentication.
        from = when (intent?.extras?.getInt(EXTRA_FROM)) {
            ManageDeviceFrom.Authentication.value -> ManageDeviceFrom.Authentication
            ManageDeviceFrom.Settings.value -> ManageDeviceFrom.Settings
            else -> ManageDeviceFrom.Authentication
        }

        val navHostFragment = supportFragmentManager
            .findFragmentById(R.id.manage_device_nav_fragment) as NavHostFragment
        navController = navHostFragment.navController
        val navGraph = navController.graph
        // Built from the graph, so its start destination counts as top-level; the fallback
        // returning false lets onSupportNavigateUp fall through to super.
        appBarConfiguration = AppBarConfiguration.Builder(navGraph)
            .setOpenableLayout(null)
            .setFallbackOnNavigateUpListener { false }
            .build()
        val toolbar: androidx.appcompat.widget.Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        setupActionBarWithNavController(navController)
        val colorPrimary = AttrUtils.getInstance().getColorFromAttr(R.attr.statusBarBackgroundColor, this)
        window.statusBarColor = colorPrimary
        // Runs on every destination change; destinations not listed here leave the action bar as
        // it was.
        navController.addOnDestinationChangedListener { controller, destination, arguments ->
            when (destination.id) {
                R.id.nav_main_manage_device -> showPageTitle()
                // The bar stays hidden until a later destination calls showPageTitle or
                // hidePageTitle, both of which show it again.
                R.id.nav_device_qr_scan -> hideActionBar()
                R.id.nav_device_qr_success,R.id.nav_device_qr_failed -> hidePageTitle()
                R.id.nav_device_device_coordinator -> showPageTitle()
                R.id.nav_device_name -> hidePageTitle()
                R.id.nav_device_pc_connection_start -> showPageTitle()
                R.id.nav_device_pc_devices -> showPageTitle()
                R.id.nav_device_qr_start -> showPageTitle()
            }
        }


    }


    override fun onSupportNavigateUp(): Boolean {
        // When the NavController cannot go up, for example at the start destination, AppCompat's
        // default handling runs instead.
        return navController.navigateUp(appBarConfiguration) || super.onSupportNavigateUp()
    }

    /**
     * Unlike showPageTitle, this leaves the action bar's visibility and title state unchanged.
     */
    fun enableBackButton() {
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        val backArrow = ContextCompat.getDrawable(this, R.drawable.ic_back)
        // SRC_ATOP tints only the arrow's drawn pixels with the themed color.
        backArrow?.setColorFilter(
            AttrUtils.getInstance().getColorFromAttr(R.attr.homeIconColor, this),
            PorterDuff.Mode.SRC_ATOP
        )
        supportActionBar?.setHomeAsUpIndicator(backArrow)
        supportActionBar?.subtitle = null
    }

    private fun showPageTitle() {
        showActionBar()
        supportActionBar?.setDisplayShowTitleEnabled(true)
        supportActionBar?.subtitle = null
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val backArrow = ContextCompat.getDrawable(this, R.drawable.ic_back)
        backArrow?.setColorFilter(
            AttrUtils.getInstance().getColorFromAttr(R.attr.homeIconColor, this),
            PorterDuff.Mode.SRC_ATOP
        )
        supportActionBar?.setHomeAsUpIndicator(backArrow)
        // The help icon is hidden on titled pages and shown by hidePageTitle.
        findViewById<ImageView>(R.id.help_info)?.visibility = View.GONE
    }

    private fun hidePageTitle() {
        showActionBar()
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        findViewById<ImageView>(R.id.help_info)?.visibility = View.VISIBLE
    }

    private fun hideActionBar() {
        supportActionBar?.hide()
    }

    private fun showActionBar() {
        supportActionBar?.show()
    }

    override fun onBackPressed() {
        // When disabled, the press is ignored, so neither the nav back stack pops nor the activity
        // finishes.
        if (!isBackDisabled) {
            super.onBackPressed()
        }
    }

    fun disableBack() {
        isBackDisabled = true
    }

    fun enableBack() {
        isBackDisabled = false
    }

    override fun onDestroy() {
        // The view model is stopped before the activity's own teardown runs.
        manageDeviceViewModel.onStop()
        super.onDestroy()
        isBackDisabled = false
    }

}
