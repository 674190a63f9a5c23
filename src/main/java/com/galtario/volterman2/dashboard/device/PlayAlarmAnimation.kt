/*
 * Starts the alarm animation, looking up the Lottie view from the root view on each call instead
 * of keeping a reference.
 */
package com.galtario.volterman2.dashboard.device

import android.view.View
import com.airbnb.lottie.LottieAnimationView
import com.galtario.volterman2.R

class PlayAlarmAnimation(private val rootView: View) : () -> Unit {
    override fun invoke() {
        alarmAnimationView.playAnimation()
    }

    private val alarmAnimationView: LottieAnimationView
        get() = rootView.findViewById(R.id.bluetoothAlarmWallet)
}
