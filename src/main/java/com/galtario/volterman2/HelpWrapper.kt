/*
 * Runs a one-at-a-time spotlight walkthrough over an activity's views, and records which hint sets
 * have been seen. Callers first queue targets with addTarget, then call showHelp to build and
 * start a Spotlight over all queued targets. They advance with next and end with finish, which
 * also empties the queue. Because this is a singleton object, the queue and the current spotlight
 * are shared by every screen, and isShowing reports true from showHelp until finish.
 */
package com.galtario.volterman2

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.animation.DecelerateInterpolator

import com.takusemba.spotlight.Spotlight
import com.takusemba.spotlight.Target
import com.takusemba.spotlight.shape.Circle
import com.galtario.volterman2.utils.HintType
import com.galtario.volterman2.utils.VoltermanUtils

object HelpWrapper {
    private var spotlight: Spotlight? = null
    /**
     * Targets accumulate across addTarget calls until finish clears them, so a second showHelp
     * without a finish in between also includes the earlier targets.
     */
    private val targetList = mutableListOf<Target>()

    fun addTarget(pointView: View, radius: Float, overlayView: View) {
        targetList.add(
            Target.Builder()
                .setAnchor(pointView)
                .setShape(Circle(radius))
                .setOverlay(overlayView)
                .build()
        )
    }

    fun showHelp(activity: Activity) {
        spotlight = Spotlight.Builder(activity)
            .setBackgroundColor(R.color.hint_bg_color)
            .setTargets(targetList)
            .setDuration(500L)
            .setAnimation(DecelerateInterpolator(2f))
            .build()

        spotlight?.start()
    }

    fun next() {
        spotlight?.next()
    }

    fun finish() {
        spotlight?.finish()
        targetList.clear()
        spotlight = null
    }

    fun isShowing(): Boolean {
        return spotlight != null
    }

    /**
     * Marks each given hint set as shown by storing true through VoltermanUtils. Duplicates just
     * store true again, and types not listed here are ignored.
     */
    fun setHintState(context: Context, vararg hintTypes: HintType) {
        hintTypes.forEach {
            when (it) {
                HintType.Dashboard -> {
                    VoltermanUtils.setDashboardHintsState(true, context)
                }
                HintType.DashboardWallet -> {
                    VoltermanUtils.setDashboardWalletHintsState(true, context)
                }
                HintType.DashboardPC -> {
                    VoltermanUtils.setDashboardPCHintsState(true, context)
                }
                HintType.Tracking -> {
                    VoltermanUtils.setTrackingHintsState(true, context)
                }
                HintType.WiFiHotspot -> {
                    VoltermanUtils.setWiFiHotspotHintsState(true, context)
                }
                else -> {}
            }
        }
    }
}
