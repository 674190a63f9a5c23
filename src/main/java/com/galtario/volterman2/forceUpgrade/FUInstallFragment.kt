/*
 * Drives the install step of a forced firmware upgrade: its buttons pass taps to the
 * activity-scoped ForceUpgradeViewModel, and two LiveData observers draw what that view model
 * reports. The state observer first hides every optional control and then shows only the ones the
 * current state needs, so each state change starts from the same blank layout. Upload progress
 * comes through its own stream and updates the percentage text and bar apart from the state.
 * Because the view model is taken from the activity, fragments of the same activity that ask for
 * it the same way get the same instance and state.
 */
package com.galtario.volterman2.forceUpgrade

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.button.MaterialButton
import com.galtario.volterman2.R

class FUInstallFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.fragment_fu_install, container, false)
        // Scoped to the activity and not to this fragment, so the state outlives this fragment's
        // view and is shared with FUStartFragment.
        val viewModel =
            ViewModelProvider(requireActivity()).get(ForceUpgradeViewModel::class.java)

        root.findViewById<MaterialButton>(R.id.buttonUpload)
            .setOnClickListener {
                viewModel.startUploading()
            }

        root.findViewById<MaterialButton>(R.id.buttonConnect)
            .setOnClickListener {
                viewModel.connect()
            }

        // One retry button serves two failures: a hotspot error reruns openInstall(false), an
        // upload error restarts the upload. In any other state a tap does nothing.
        root.findViewById<MaterialButton>(R.id.buttonTryAgainInstall)
            .setOnClickListener {
                if (viewModel.forceUpgradeState.value == ForceUpgradeState.HotspotEnableError) {
                    viewModel.openInstall(false)
                }
                if (viewModel.forceUpgradeState.value == ForceUpgradeState.UploadError) {
                    viewModel.startUploading()
                }
            }

        // Bound to viewLifecycleOwner so updates stop when the view is destroyed. The value is
        // used as both text and bar progress, so 42 fills the placeholder with "42" and "%" and
        // sets the bar to 42.
        viewModel.uploadProcessInfo.observe(viewLifecycleOwner, Observer {
            root.findViewById<TextView>(R.id.textViewProgressInstall).text =
                getString(R.string.place_holder_firmware_progress, "$it", "%")
            root.findViewById<ProgressBar>(R.id.progressBarInstall).progress = it
        })

        viewModel.forceUpgradeState.observe(viewLifecycleOwner, Observer {
            // Every optional control is hidden first, so a control shown for an earlier state,
            // such as the upload button after HotspotEnabled, does not stay on screen in the next
            // one.
            root.findViewById<MaterialButton>(R.id.buttonTryAgainInstall).visibility = View.GONE
            root.findViewById<TextView>(R.id.textViewProgressInstall).visibility = View.GONE
            root.findViewById<ProgressBar>(R.id.progressBarInstall).visibility = View.GONE
            root.findViewById<MaterialButton>(R.id.buttonConnect).visibility = View.GONE
            root.findViewById<MaterialButton>(R.id.buttonUpload).visibility = View.GONE

            // States not listed here keep the previous description text and leave all optional
            // controls hidden.
            when (it) {
                ForceUpgradeState.HotspotEnableError -> {
                    root.findViewById<TextView>(R.id.textViewDescInstall).text =
                        getString(R.string.required_firmware_upgrade_error_couldnot_enable_hotspot)
                    root.findViewById<MaterialButton>(R.id.buttonTryAgainInstall).visibility =
                        View.VISIBLE
                }
                ForceUpgradeState.HotspotEnabling -> {
                    root.findViewById<TextView>(R.id.textViewDescInstall).text =
                        getString(R.string.required_firmware_upgrade_process_enabling_hotspot)
                }
                ForceUpgradeState.HotspotEnabled -> {
                    root.findViewById<TextView>(R.id.textViewDescInstall).text =
                        getString(R.string.required_firmware_upgrade_process_hotspot_enabled)
                    root.findViewById<MaterialButton>(R.id.buttonUpload).visibility = View.VISIBLE
                }

                ForceUpgradeState.Uploading -> {
                    root.findViewById<TextView>(R.id.textViewDescInstall).text =
                        getString(R.string.required_firmware_upgrade_process_uploading_new_version)
                    root.findViewById<TextView>(R.id.textViewProgressInstall).visibility =
                        View.VISIBLE
                    root.findViewById<ProgressBar>(R.id.progressBarInstall).visibility = View.VISIBLE
                    // Resets the display at the start of each upload, so a retry after UploadError
                    // does not show the old percentage before the first new progress value
                    // arrives.
                    root.findViewById<TextView>(R.id.textViewProgressInstall).text = "0 %"
                    root.findViewById<ProgressBar>(R.id.progressBarInstall).progress = 0
                }
                ForceUpgradeState.Uploaded -> {
                    root.findViewById<TextView>(R.id.textViewDescInstall).text =
                        getString(R.string.required_firmware_upgrade_process_successfully_uploaded)
                    // Only a finished upload offers the connect button, which calls connect() on
                    // the shared view model.
                    root.findViewById<MaterialButton>(R.id.buttonConnect).visibility = View.VISIBLE
                }
                ForceUpgradeState.UploadError -> {
                    root.findViewById<TextView>(R.id.textViewDescInstall).text =
                        getString(R.string.required_firmware_upgrade_error_connection_with_wallet_interrupted)
                    root.findViewById<MaterialButton>(R.id.buttonTryAgainInstall).visibility =
                        View.VISIBLE
                }
                else -> {}
            }
        })

        return root
    }
}
