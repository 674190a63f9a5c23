package com.galtario.volterman2.view

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.NavController
import androidx.navigation.Navigation
import androidx.navigation.ui.AppBarConfiguration
import com.galtario.volterman2.R

class MainSecurityActivity : AppCompatActivity() {


    private lateinit var appBarConfiguration: AppBarConfiguration
    private lateinit var navController: NavController

    companion object {
        private const val SECURITY_TYPE = "MainSecurityActivity.SecurityType"

        /**
         * The screen is chosen by securityType: 0 opens the PIN code screen and 1 opens the
         * fingerprint screen.
         */
        fun newIntent(context: Context, securityType: Int): Intent {
            return Intent(context, MainSecurityActivity::class.java).apply {
                putExtra(SECURITY_TYPE, securityType)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_security)
        navController = Navigation.findNavController(this, R.id.main_security_nav_fragment)
        appBarConfiguration =
            AppBarConfiguration.Builder(navController.graph).setOpenableLayout(null)
                .setFallbackOnNavigateUpListener { false }.build()

        // Null when the intent has no extras. A missing key with other extras present reads as 0,
        // which opens the PIN screen.
        val securityType = intent?.extras?.getInt(SECURITY_TYPE)
        // Any other value stays on the graph's start destination. A recreated activity gets its
        // back stack back from the nav host, so it navigates only on first creation.
        if (savedInstanceState == null) when (securityType) {
            0 -> {
                navController.navigate(R.id.nav_security_pin_code)
            }
            1 -> {
                navController.navigate(R.id.nav_security_fingerprint)
            }
        }
    }

    // Back navigation is disabled on the security screen.
    override fun onBackPressed() {

    }
}
