/*
 * Shows the download step of a forced upgrade. It shows a progress readout while the package
 * downloads, then either an install button or retry and change-device buttons. Two streams from an
 * activity-scoped view model drive it. One carries byte counts for the percentage, and the other
 * carries the upgrade state that picks the text and which controls are visible. The three buttons
 * only call back into the view model, which runs the download and moves on to the next step.
 */
package com.galtario.volterman2.forceUpgrade

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.button.MaterialButton
import com.galtario.volterman2.R

class FUDownloadFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_fu_download, container, false)

        // This is the same activity-scoped instance that the charge step gets, so states set there
        // also reach this screen.
        val forceUpgradeViewModel =
            ViewModelProvider(requireActivity()).get(ForceUpgradeViewModel::class.java)

        view.findViewById<MaterialButton>(R.id.buttonChangeDevice).setOnClickListener {
            forceUpgradeViewModel.openManageDevice()
        }
        view.findViewById<MaterialButton>(R.id.buttonTryAgain).setOnClickListener {
            // Retry starts the download again through the same call, with the flag set to false.
            forceUpgradeViewModel.startDownload(false)
        }
        view.findViewById<MaterialButton>(R.id.buttonInstall).setOnClickListener {
            forceUpgradeViewModel.openInstall()
        }

        // Progress is worked out again on every update, so the bar and the text always show the
        // same whole percentage.
        forceUpgradeViewModel.downloadProcessInfo.observe(viewLifecycleOwner) {
            // Multiplying before dividing keeps whole-number division from dropping to zero. For
            // example, 512 of 2048 gives 51200 / 2048 = 25. An unknown size of 0 shows 0.
            val progress = if (it.totalSize == 0L) 0 else (it.currentSize * 100 / it.totalSize).toInt()
            // The number and the percent sign go into the string resource as two separate format
            // arguments.
            view.findViewById<TextView>(R.id.textViewProgress).text =
                getString(R.string.place_holder_firmware_progress, progress.toString(), "%")
            view.findViewById<ProgressBar>(R.id.progressBarDownload).progress = progress
        }

        // Each handled state sets the text and all five visibilities, so the screen looks the same
        // whatever state came before.
        forceUpgradeViewModel.forceUpgradeState.observe(viewLifecycleOwner) {
            it?.let {
                // Null values and any state other than these four leave the views as the last
                // handled state set them.
                when (it) {
                    // When the connection is lost, the progress views are hidden and the user can
                    // retry or switch device, but not install.
                    ForceUpgradeState.DownloadError -> {
                        view.findViewById<TextView>(R.id.textViewDescDownload).text =
                            getString(R.string.required_firmware_upgrade_process_connection_lost_in_downloading_process)
                        view.findViewById<MaterialButton>(R.id.buttonTryAgain).visibility =
                            View.VISIBLE
                        view.findViewById<MaterialButton>(R.id.buttonChangeDevice).visibility =
                            View.VISIBLE
                        view.findViewById<MaterialButton>(R.id.buttonInstall).visibility =
                            View.GONE
                        view.findViewById<TextView>(R.id.textViewProgress).visibility =
                            View.GONE
                        view.findViewById<ProgressBar>(R.id.progressBarDownload).visibility =
                            View.GONE
                    }
                    // Only the progress readout shows. With every button gone, nothing can be
                    // tapped until the state moves on.
                    ForceUpgradeState.Downloading -> {
                        view.findViewById<TextView>(R.id.textViewDescDownload).text =
                            getString(R.string.required_firmware_upgrade_process_downloading_apk)
                        view.findViewById<MaterialButton>(R.id.buttonTryAgain).visibility =
                            View.GONE
                        view.findViewById<MaterialButton>(R.id.buttonChangeDevice).visibility =
                            View.GONE
                        view.findViewById<MaterialButton>(R.id.buttonInstall).visibility =
                            View.GONE
                        view.findViewById<TextView>(R.id.textViewProgress).visibility =
                            View.VISIBLE
                        view.findViewById<ProgressBar>(R.id.progressBarDownload).visibility =
                            View.VISIBLE
                    }
                    // Install is the only action offered once the download finishes.
                    ForceUpgradeState.Downloaded -> {
                        view.findViewById<TextView>(R.id.textViewDescDownload).text =
                            getString(R.string.required_firmware_upgrade_process_firmware_successfully_downloaded)
                        view.findViewById<TextView>(R.id.textViewProgress).visibility =
                            View.GONE
                        view.findViewById<ProgressBar>(R.id.progressBarDownload).visibility =
                            View.GONE
                        view.findViewById<MaterialButton>(R.id.buttonTryAgain).visibility =
                            View.GONE
                        view.findViewById<MaterialButton>(R.id.buttonChangeDevice).visibility =
                            View.GONE
                        view.findViewById<MaterialButton>(R.id.buttonInstall).visibility =
                            View.VISIBLE
                    }
                    // An invalid package gets the same layout as a download error, with the same
                    // retry and change-device choices but different text.
                    ForceUpgradeState.WrongApk -> {
                        view.findViewById<TextView>(R.id.textViewDescDownload).text =
                            getString(R.string.required_firmware_upgrade_process_invalid_apk)
                        view.findViewById<MaterialButton>(R.id.buttonTryAgain).visibility =
                            View.VISIBLE
                        view.findViewById<MaterialButton>(R.id.buttonChangeDevice).visibility =
                            View.VISIBLE
                        view.findViewById<MaterialButton>(R.id.buttonInstall).visibility =
                            View.GONE
                        view.findViewById<TextView>(R.id.textViewProgress).visibility =
                            View.GONE
                        view.findViewById<ProgressBar>(R.id.progressBarDownload).visibility =
                            View.GONE
                    }
                    else -> {
                    }
                }
            }
        }
        return view
    }
}
