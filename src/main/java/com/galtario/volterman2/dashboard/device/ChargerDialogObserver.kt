/*
 * Reacts to a Boolean flag by showing a dialog that asks whether to toggle the wireless charger.
 * Yes calls the view model's doToggleCharger, and the title reflects the repository's current
 * charger state. The checkbox writes its inverse through VoltermanUtils, and the view model is
 * notified once the dialog is set up.
 */
package com.galtario.volterman2.dashboard.device

import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.Observer
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.galtario.volterman2.R
import com.galtario.volterman2.utils.VoltermanUtils

/**
 * Shows the wireless charger dialog whenever the observed flag becomes true.
 */
internal class ChargerDialogObserver(private val fragment: WalletDashboardFragment) :
    Observer<Boolean> {

    override fun onChanged(it: Boolean?) {
        // Null and false emissions are ignored, and only true opens a dialog.
        if (it == true) {
            val chargerDialog = MaterialDialog(fragment.requireContext())
                .customView(R.layout.wireless_charging_custom_view)
                .cornerRadius(2f)
                .negativeButton(R.string.dialog_button_no) { dialog ->
                    dialog.dismiss()
                }
                .positiveButton(R.string.dialog_button_yes) { _ ->
                    fragment.walletDashboardViewModel.doToggleCharger()
                }

            chargerDialog.show()
            val customView = chargerDialog.getCustomView()
            // The title names the action Yes would take: when the charger is on the label gets
            // "Off", otherwise "On".
            val action = if (fragment.voltermanRepository.isChargerOn()) "Off" else "On"
            val wirelessTitle =
                customView.findViewById<AppCompatTextView>(R.id.wirelessTitle)
            wirelessTitle.text =
                fragment.getString(R.string.label_wireless_charger_title, action)
            val wirelessCheckbox =
                customView.findViewById<AppCompatCheckBox>(R.id.wirelessCheckbox)
            // Stores the negation of the box, so ticking it saves false and unticking saves true.
            wirelessCheckbox.setOnCheckedChangeListener { _, checked ->
                VoltermanUtils.setChargerDialogValue(!checked, fragment.requireContext())
            }
            // Called after the dialog is shown and wired, once for each true emission.
            fragment.walletDashboardViewModel.chargerDialogShowen()
        }
    }
}
