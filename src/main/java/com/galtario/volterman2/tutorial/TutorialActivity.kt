/*
 * Hosts the tutorial: a toolbar tied to a navigation host, a three-page ViewPager with a scrolling
 * indicator, and a separate fragment container used only for the start screen. The activity-scoped
 * TutorialViewModel drives everything through its pageNavigation LiveData, which this activity
 * observes. The page fragments write to that same model, so a button on any page either moves the
 * pager or leaves the activity. Cancel and Connect launch another activity and finish this one,
 * and every other page selects a pager index.
 */
package com.galtario.volterman2.tutorial

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavController
import androidx.navigation.Navigation
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.viewpager.widget.ViewPager
import com.galtario.volterman2.R
import com.galtario.volterman2.connection.ConnectionActivity
import com.galtario.volterman2.utils.AppTheme
import com.galtario.volterman2.utils.AttrUtils
import com.galtario.volterman2.utils.VoltermanUtils
import com.galtario.volterman2.view.ManageDeviceActivity
import ru.tinkoff.scrollingpagerindicator.ScrollingPagerIndicator

class TutorialActivity : AppCompatActivity() {

    companion object {
        fun newIntent(context: Context) = Intent(context, TutorialActivity::class.java)

        /**
         * CLEAR_TOP removes activities above an existing instance in the task, and NEW_TASK lets
         * the intent start from a non-activity context.
         */
        fun newIntentOnTop(context: Context) =
            newIntent(context).setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_NEW_TASK
            )
    }

    private lateinit var appBarConfiguration: AppBarConfiguration
    private lateinit var navController:NavController
    private lateinit var tutorialViewModel: TutorialViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate and setContentView so that the inflated layout
        // resolves its attributes against it.
        when (VoltermanUtils.getAppMode(this)) {
            AppTheme.Light -> setTheme(R.style.LightMode)
            AppTheme.Dark -> setTheme(R.style.DarkModeTheme)
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tutorial)

        initNavigation()

        val pager = findViewById<ViewPager>(R.id.tutorialViewPager)
        // With this behavior only the visible page's fragment reaches the resumed state, while
        // neighbouring pages stay merely started.
        pager.adapter =   TutorialPagerAdapter(supportFragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT)
        val indicator = findViewById<ScrollingPagerIndicator>(R.id.indicator)
        indicator.attachToPager(findViewById<ViewPager>(R.id.tutorialViewPager))


        // Fragments fetch the model with requireActivity(), so they share this exact instance and
        // their calls arrive in the observer below.
        tutorialViewModel = ViewModelProvider(this).get(TutorialViewModel::class.java)
        // The model starts at Start, so the first emission hides the pager and indicator and shows
        // the start container.
        tutorialViewModel.pageNavigation.observe(this, {
            if (it == TutorialPage.Cancel ){
                startActivity(ManageDeviceActivity.newIntentInTop(this))
                finish()
            }
            else if (it == TutorialPage.Connect){
                startActivity(ConnectionActivity.newIntentTop(this, true))
                finish()
            } else {
                // Start and the pager pages are mutually exclusive: one shows the pager with its
                // indicator, the other shows layoutFragment.
                indicator.visibility = if (it == TutorialPage.Start) View.GONE else View.VISIBLE
                pager.visibility = if (it == TutorialPage.Start) View.GONE else View.VISIBLE
                findViewById<FrameLayout>(R.id.layoutFragment).visibility = if (it == TutorialPage.Start) View.VISIBLE else View.GONE
                // Page positions are pager indices: TurnOn 0, WaitTurnOn 1, GPS 2.
                pager.currentItem = it.position
                // The Up and custom-view flags are cleared again on each page change, repeating
                // what initNavigation set.
                supportActionBar?.setDisplayHomeAsUpEnabled(false)
                supportActionBar?.setDisplayShowCustomEnabled(false)
            }
        })
    }

    /**
     * Back never steps to a previous page; it cancels the whole tutorial, which clears the
     * selected device and leads the observer to ManageDeviceActivity.
     */
    override fun onBackPressed() {
        tutorialViewModel.cancelTutorial()
    }

    private fun initNavigation() {
        navController = Navigation.findNavController(this, R.id.tutorial_nav_fragment)
        appBarConfiguration = AppBarConfiguration.Builder(navController.graph)
            .setOpenableLayout(null)
            .setFallbackOnNavigateUpListener{
                false
            }
            .build()
        // The toolbar must become the action bar before setupActionBarWithNavController, which
        // needs supportActionBar to exist.
        setSupportActionBar(findViewById(R.id.toolbar))
        setupActionBarWithNavController(navController)

        supportActionBar?.let {
            it.title = null
            it.setDisplayHomeAsUpEnabled(false)
            it.setDisplayShowCustomEnabled(false)
        }

        // The colour is read from a theme attribute, so it follows whichever theme onCreate
        // applied.
        window.statusBarColor =
            AttrUtils.getInstance().getColorFromAttr(R.attr.statusBarBackgroundColor,this)
    }

    /**
     * Supplies the three pages whose positions are non-negative; the pager never sees Start,
     * Cancel or Connect.
     */
    inner class TutorialPagerAdapter(fragmentManager: FragmentManager, behavior:Int): FragmentPagerAdapter(fragmentManager, behavior) {
        override fun getCount(): Int {
            return 3
        }

        override fun getItem(position: Int): Fragment {
            // Any position outside 0 to 2 falls back to the TurnOn fragment.
            return when(position){
                TutorialPage.TurnOn.position ->
                    TutorialTurnOnFragment()
                TutorialPage.WaitTurnOn.position ->
                   TutorialWaitTurnOnFragment()
                TutorialPage.GPS.position -> TutorialGPSFragment()
                else -> TutorialTurnOnFragment()
            }
        }
    }
}
