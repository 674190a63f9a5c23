/*
 * Moves the help walkthrough on one step when this button is tapped.
 */
package com.galtario.volterman2.dashboard.device

import android.view.View
import com.galtario.volterman2.HelpWrapper

object CameraModeContinueListener : View.OnClickListener {

    override fun onClick(v: View?) {
        HelpWrapper.next()
    }
}
