/*
 * Drives the press-and-hold alarm. A press asks the view model to play the animation, and a
 * release rewinds and cancels it, so letting go before the alarm frame triggers nothing.
 */
package com.galtario.volterman2.dashboard.device

import android.view.MotionEvent
import android.view.View
import com.airbnb.lottie.LottieAnimationView
import com.galtario.volterman2.HelpWrapper
import com.galtario.volterman2.R

class AlarmTouchListener(
        private val fragment: WalletDashboardFragment,
        private val rootView: View
) : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        // Returning false while help is showing leaves the touch unconsumed.
        if (HelpWrapper.isShowing()) return false
        // Pressing starts the alarm animation, releasing early resets it
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                fragment.walletDashboardViewModel.alarmClicked(PlayAlarmAnimation(rootView))
            }
            MotionEvent.ACTION_UP -> {
                alarmAnimationView.progress = 0f
                alarmAnimationView.cancelAnimation()
            }
        }
        // Consuming the down event means this listener also receives the later release that resets
        // the animation.
        return true
    }

    private val alarmAnimationView: LottieAnimationView
        get() = rootView.findViewById(R.id.bluetoothAlarmWallet)
}
