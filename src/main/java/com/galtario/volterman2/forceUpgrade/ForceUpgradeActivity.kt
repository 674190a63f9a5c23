package com.galtario.volterman2.forceUpgrade

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ProgressBar
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavController
import androidx.navigation.Navigation
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupActionBarWithNavController
import com.galtario.volterman2.R
import com.galtario.volterman2.connection.ConnectionActivity
import com.galtario.volterman2.utils.AppTheme
import com.galtario.volterman2.utils.AttrUtils
import com.galtario.volterman2.utils.VoltermanUtils
import com.galtario.volterman2.view.BaseActivity
import com.galtario.volterman2.view.ManageDeviceActivity

class ForceUpgradeActivity : BaseActivity() {
    private lateinit var forceUpgradeViewModel: ForceUpgradeViewModel

    private lateinit var navController: NavController
    private lateinit var appBarConfiguration: AppBarConfiguration

    companion object {
        @JvmStatic
        private val LOG_TAG = ForceUpgradeActivity::class.java.simpleName

        fun newIntent(context: Context) = Intent(context, ForceUpgradeActivity::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        val mode = VoltermanUtils.getAppMode(this)
        when (mode) {
            AppTheme.Light -> setTheme(R.style.LightMode)
            AppTheme.Dark -> setTheme(R.style.DarkModeTheme)
            else -> {}
        }
        // setTheme must run before super.onCreate and setContentView inflate the layout; other
        // modes keep the manifest theme.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_force_upgrade)

        // Must follow setContentView so the nav host exists, and precede the observers that use
        // navController.
        initNavigation()

        forceUpgradeViewModel = ViewModelProvider(this).get(ForceUpgradeViewModel::class.java)
        forceUpgradeViewModel.setLifecycle(lifecycle)
        // BaseActivity shows the view model's dialogs (no internet).
        setViewModel(forceUpgradeViewModel)
        forceUpgradeViewModel.isLoading.observe(this) {
            findViewById<ProgressBar>(R.id.progressBar).visibility =
                if (it) View.VISIBLE else View.INVISIBLE
        }
        // Each action belongs to one source fragment, so pages must arrive in order: BatteryOK
        // from charge, Download from start, Install from download. A recreated activity gets the
        // last page again while its restored destination is already past it: that page is skipped.
        forceUpgradeViewModel.pageNavigation.observe(this) { pageNav ->
            pageNav?.let {
                when (it) {
                    ForceUpgradePage.ManageDevice -> {
                        startActivity(ManageDeviceActivity.newIntentInTop(this))
                        finish()
                        // Skips the action bar reset, since the activity is finishing.
                        return@observe
                    }
                    ForceUpgradePage.BatteryOK -> {
                        if (navController.currentDestination?.id == R.id.nav_fu_charge)
                            navController.navigate(FUChargeFragmentDirections.actionChargerToStart())
                    }
                    ForceUpgradePage.Download -> {
                        // Screen stays on during download; cleared once Install is reached.
                        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                        if (navController.currentDestination?.id == R.id.nav_fu_start)
                            navController.navigate(FUStartFragmentDirections.actionStartToDownload())
                    }
                    ForceUpgradePage.Install -> {
                        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                        if (navController.currentDestination?.id == R.id.nav_fu_download)
                            navController.navigate(FUDownloadFragmentDirections.actionDownloadToInstall())
                    }
                    ForceUpgradePage.Connect -> {
                        startActivity(ConnectionActivity.newIntent(this, true))
                        finish()
                        return@observe
                    }
                    ForceUpgradePage.Cancel -> {
                        finish()
                    }
                    else -> {}
                }
            }
            // Reapplied after every page, since the nav binding may show Up on non-start
            // destinations.
            supportActionBar?.setDisplayHomeAsUpEnabled(false)
            supportActionBar?.setDisplayShowCustomEnabled(false)
        }
        // Paired with onStop in onDestroy, so it spans the view model's whole life, not just
        // visibility: an activity recreated on a configuration change keeps the running step.
        if (lastNonConfigurationInstance == null) forceUpgradeViewModel.onStart()
    }

    override fun onDestroy() {
        super.onDestroy()
        if (!isChangingConfigurations) forceUpgradeViewModel.onStop()
    }

    override fun onBackPressed() {
        val currentDestination = navController.currentDestination
        // Back is ignored while downloading; elsewhere it ends the flow instead of popping a
        // fragment.
        if (currentDestination?.id != R.id.nav_fu_download)
            finish()
    }

    private fun initNavigation() {
        navController = Navigation.findNavController(this, R.id.force_upgrade_nav_fragment)
        appBarConfiguration = AppBarConfiguration.Builder(navController.graph)
            .setOpenableLayout(null)
            .setFallbackOnNavigateUpListener { false }
            .build()
        setSupportActionBar(findViewById(R.id.toolbar))
        setupActionBarWithNavController(navController)

        supportActionBar?.setTitle(null)
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        supportActionBar?.setDisplayShowCustomEnabled(false);

        window.statusBarColor = AttrUtils.getInstance().getColorFromAttr(
            R.attr.statusBarBackgroundColor,
            this
        )
    }
}
