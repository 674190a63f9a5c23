/*
 * Watches each frame of the press-and-hold alarm animation. On frame 66 it resets the animation
 * and asks the view model to run AlarmWalletAction.
 */
package com.galtario.volterman2.dashboard.device

import android.animation.ValueAnimator
import android.view.View
import com.airbnb.lottie.LottieAnimationView
import com.galtario.volterman2.R

class AlarmAnimationListener(
        private val fragment: WalletDashboardFragment,
        private val rootView: View
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        // The alarm fires once the press-and-hold animation reaches frame 66
        if (alarmAnimationView.frame == 66) {
            // Rewinding to zero before cancelling leaves the view at its first frame, so the next
            // press plays it from the start.
            alarmAnimationView.progress = 0f
            alarmAnimationView.cancelAnimation()
            fragment.walletDashboardViewModel.alarmClicked(AlarmWalletAction(fragment))
        }
    }

    private val alarmAnimationView: LottieAnimationView
        get() = rootView.findViewById(R.id.bluetoothAlarmWallet)
}
