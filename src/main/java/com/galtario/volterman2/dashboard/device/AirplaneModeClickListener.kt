/*
 * Handles a tap on the airplane-mode control by giving the view model an AirplaneModeDialog to
 * run, unless help is showing.
 */
package com.galtario.volterman2.dashboard.device

import android.view.View
import com.galtario.volterman2.HelpWrapper

class AirplaneModeClickListener(
        private val fragment: WalletDashboardFragment
) : View.OnClickListener {
    override fun onClick(v: View) {
        if (HelpWrapper.isShowing()) return
        fragment.walletDashboardViewModel.airplaneModeClicked(AirplaneModeDialog(fragment))
    }
}
