/*
 * A stateless click listener that moves the HelpWrapper hint tour one step forward.
 */
package com.galtario.volterman2.dashboard.device

import android.view.View
import com.galtario.volterman2.HelpWrapper

internal object AirplaneModeContinueListener : View.OnClickListener {
    override fun onClick(v: View?) {
        HelpWrapper.next()
    }
}
