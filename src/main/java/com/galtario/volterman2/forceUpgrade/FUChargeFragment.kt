/*
 * Shows the battery-check step of a forced upgrade. The description text and the back and retry
 * buttons follow the upgrade state held in a view model shared with the hosting activity. State
 * changes come in from the view model, and button taps go back out as calls to it, so the fragment
 * keeps no state of its own.
 */
package com.galtario.volterman2.forceUpgrade

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.button.MaterialButton
import com.galtario.volterman2.R

class FUChargeFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_fu_charge, container, false)

        // The view model is scoped to the activity rather than the fragment, so fragments of the
        // same activity share one instance and see one state.
        val forceUpgradeViewModel =
            ViewModelProvider(requireActivity()).get(ForceUpgradeViewModel::class.java)
        // Observing with the view lifecycle drops the observer when the view is destroyed, so the
        // captured view is not updated after that.
        forceUpgradeViewModel.forceUpgradeState.observe(viewLifecycleOwner) {
            it?.let {
                // Null values and states not handled here leave the text and buttons as the last
                // handled state set them.
                when (it) {
                    ForceUpgradeState.LowBattery -> {
                        view.findViewById<AppCompatTextView>(R.id.textViewDesc).text =
                            getString(R.string.required_firmware_upgrade_process_low_battery)
                        view.findViewById<MaterialButton>(R.id.backButton).visibility = View.VISIBLE
                        view.findViewById<MaterialButton>(R.id.retryButton).visibility = View.GONE
                    }
                    ForceUpgradeState.CheckCharge -> {
                        view.findViewById<AppCompatTextView>(R.id.textViewDesc).text =
                            getString(R.string.required_firmware_upgrade_process_checking_charge)
                        view.findViewById<MaterialButton>(R.id.backButton).visibility = View.GONE
                        view.findViewById<MaterialButton>(R.id.retryButton).visibility = View.GONE
                    }
                    ForceUpgradeState.FailedToGetBatteryInfo -> {
                        view.findViewById<AppCompatTextView>(R.id.textViewDesc).text =
                            getString(R.string.required_firmware_upgrade_process_error_couldnot_getting_battery_info)
                        view.findViewById<MaterialButton>(R.id.backButton).visibility = View.GONE
                        view.findViewById<MaterialButton>(R.id.retryButton).visibility = View.VISIBLE
                    }
                    else -> {
                    }
                }
            }
        }
        // Listeners are set once, whatever the state. Buttons set to GONE can't be tapped, so
        // visibility decides which action is live.
        view.findViewById<MaterialButton>(R.id.backButton).setOnClickListener {
            forceUpgradeViewModel.cancelForceUpgrade()
        }
        view.findViewById<MaterialButton>(R.id.retryButton).setOnClickListener {
            forceUpgradeViewModel.retryCheckBattery()
        }
        return view
    }
}
