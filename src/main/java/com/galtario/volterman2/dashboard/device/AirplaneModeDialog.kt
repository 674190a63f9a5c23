/*
 * Shows a confirmation dialog for switching simple mode, worded from the repository's current
 * airplane-mode flag. Confirming asks the view model to toggle that flag.
 */
package com.galtario.volterman2.dashboard.device

import com.afollestad.materialdialogs.MaterialDialog
import com.galtario.volterman2.R
import com.galtario.volterman2.VoltermanRepository

class AirplaneModeDialog(private val fragment: WalletDashboardFragment) : () -> Unit {
    override fun invoke() {
        // The label names the state a toggle would reach: when enabled it shows the off string,
        // when disabled the on string.
        val currentState = if (VoltermanRepository.getInstance().isAirplaneModeEnabled()) {
            fragment.getString(R.string.off)
        } else {
            fragment.getString(R.string.on)
        }
        MaterialDialog(fragment.requireContext()).show {
            title(R.string.dialog_title_simple_mode)
            message(
                    text = (fragment.getString(
                            R.string.dialog_content_simple_mode,
                            currentState
                    ))
            )
            cornerRadius(2f)
            positiveButton(R.string.dialog_button_yes) {
                fragment.walletDashboardViewModel.toggleAirplaneMode()
            }
            // The no button only dismisses the dialog.
            negativeButton(res = R.string.dialog_button_no)
        }
    }
}
