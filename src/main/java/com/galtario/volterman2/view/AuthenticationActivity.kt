/*
 * Hosts the authentication navigation graph and adapts the toolbar to the current screen. onCreate
 * applies the light or dark theme before super.onCreate, gets the NavController from the nav host
 * fragment, binds it to the toolbar and colours the status bar from a theme attribute. A
 * destination listener switches between a titled toolbar with a tinted back arrow on the
 * forgot-password screen and a logo-only toolbar on the login/register screen. Up navigation goes
 * through the controller with appBarConfiguration and falls back to the default handling.
 */
package com.galtario.volterman2.view

import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.navigateUp
import androidx.navigation.ui.setupActionBarWithNavController
import com.galtario.volterman2.R
import com.galtario.volterman2.utils.AppTheme
import com.galtario.volterman2.utils.AttrUtils
import com.galtario.volterman2.utils.VoltermanUtils

/**
 * An [AppCompatActivity] subclass, that can be used for showing authentication flow
 */
class AuthenticationActivity : AppCompatActivity() {

    /**
     * Both fields are assigned in onCreate and read by onSupportNavigateUp.
     */
    private lateinit var navController: NavController
    private lateinit var appBarConfiguration: AppBarConfiguration

    override fun onCreate(savedInstanceState: Bundle?) {
         // setTheme must come before super.onCreate and setContentView to affect the inflated
         // views; any other mode keeps the manifest theme.
         when(VoltermanUtils.getAppMode(this)){
            AppTheme.Light -> setTheme(R.style.LightMode)
            AppTheme.Dark -> setTheme(R.style.DarkModeTheme)
            else -> {}
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_authentication)

        // The cast throws if the layout has no NavHostFragment with this id.
        val navHostFragment =
            supportFragmentManager.findFragmentById(R.id.authentication_nav_fragment) as NavHostFragment
        navController = navHostFragment.navController
        // No drawer is used, and the fallback listener returns false, so an unhandled up action
        // passes to super.onSupportNavigateUp.
        appBarConfiguration = AppBarConfiguration.Builder(navController.graph)
            .setOpenableLayout(null)
            .setFallbackOnNavigateUpListener { false }
            .build()

        setSupportActionBar(findViewById(R.id.toolbar))
        setupActionBarWithNavController(navController)

        // The colour is resolved from the theme set above, so this must run after setTheme.
        window.statusBarColor = AttrUtils.getInstance().getColorFromAttr(R.attr.statusBarBackgroundColor, this)

        // Destinations other than these two leave the toolbar as the last one set it.
        navController.addOnDestinationChangedListener { _, destination, _ ->
            when (destination.id) {
                R.id.auth_forgot_password_nav_fragment -> {
                    showPageTitle()
                }
                R.id.auth_login_register_nav_fragment -> {
                    hidePageTitle()
                }
            }
        }
    }

    private fun showPageTitle() {
        supportActionBar?.setDisplayShowTitleEnabled(true)
        supportActionBar?.setSubtitle(null);
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // getDrawable may return null, in which case setHomeAsUpIndicator(null) restores the
        // theme's default indicator.
        val upArrow = ContextCompat.getDrawable(this, R.drawable.ic_back)
        upArrow?.setColorFilter(
            AttrUtils.getInstance().getColorFromAttr(R.attr.homeIconColor, this),
            PorterDuff.Mode.SRC_ATOP
        )
        supportActionBar?.setHomeAsUpIndicator(upArrow);
        // The safe call skips the change when the layout has no view with this id.
        findViewById<ImageView>(R.id.imageViewLogo)?.visibility = ImageView.GONE
    }

    private fun hidePageTitle() {
        supportActionBar?.setDisplayShowTitleEnabled(false)
        findViewById<ImageView>(R.id.imageViewLogo)?.visibility = ImageView.VISIBLE
    }

    override fun onSupportNavigateUp(): Boolean {
        // Returns true when the controller handled the up action; otherwise the default handling
        // decides.
        return navController.navigateUp(appBarConfiguration) || super.onSupportNavigateUp()
    }

    companion object {
        /**
         * Returns an intent to launch [AuthenticationActivity].
         *
         * @param context the context
         * @return the intent
         */
        fun newIntent(context: Context): Intent {
            // No flags are set, so the activity is placed on the caller's task.
            return Intent(context, AuthenticationActivity::class.java)
        }

        /**
         * Returns an intent to launch [AuthenticationActivity].
         *
         * @param context the context
         * @return the intent
         */
        fun newIntentOnTop(context: Context): Intent {
            // setFlags replaces any flags on the intent rather than adding to them. CLEAR_TASK
            // acts only together with NEW_TASK.
            return newIntent(context)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
    }
}
