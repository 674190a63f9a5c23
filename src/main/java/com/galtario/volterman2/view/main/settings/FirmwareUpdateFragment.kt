/*
 * Shows the firmware update screen for the selected device and drives it from LiveData in
 * FirmwareUpdateViewModel. onCreate links the fragment-scoped update model to the activity-scoped
 * DashboardViewModel. onCreateView inflates the layout and registers all observers and click
 * listeners, onActivityCreated then calls onStart on the model, and onDestroyView calls onStop.
 * The firmwareUpdateProcess stage stream decides which panel is visible as the flow moves through
 * download, Wi-Fi Direct connection, upload and a success or failure result. While download or
 * connection runs, back navigation is disabled and the screen is kept on; every success or failure
 * stage turns both back.
 */
package com.galtario.volterman2.view.main.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.google.android.material.button.MaterialButton
import com.galtario.volterman2.R
import com.galtario.volterman2.dashboard.DashboardViewModel
import com.galtario.volterman2.model.DeviceStatusModel
import com.galtario.volterman2.model.FirmwareUpgradeModel
import com.galtario.volterman2.utils.AttrUtils
import com.galtario.volterman2.utils.deviceType
import com.galtario.volterman2.utils.FirmwareUpdateProcess
import com.galtario.volterman2.utils.VoltermanUtils
import com.galtario.volterman2.view.BaseFragment
import com.galtario.volterman2.viewmodel.main.settings.FirmwareUpdateViewModel

class FirmwareUpdateFragment : BaseFragment() {

    /**
     * Activity-scoped model, so the same instance is reachable from other fragments of the hosting
     * activity; used here for back-button control and navigateUp.
     */
    private lateinit var dashboardViewModel: DashboardViewModel
    /**
     * Typed reference to this fragment's own model, set in onCreate and used by every observer and
     * listener below.
     */
    private lateinit var firmwareUpdateViewModel: FirmwareUpdateViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to the activity rather than the fragment, so it survives this fragment and is
        // shared with the rest of the screen stack.
        dashboardViewModel =
            ViewModelProvider(requireActivity()).get(DashboardViewModel::class.java)
        // Stored in the inherited viewModel property first; the typed reference on the next line
        // is read through vm() only after this assignment.
        viewModel = ViewModelProvider(this).get(FirmwareUpdateViewModel::class.java)
        firmwareUpdateViewModel = vm()
        // Hands the shared dashboard model to the update model before any observer is registered
        // or onStart is called.
        firmwareUpdateViewModel.dashboardViewModel = dashboardViewModel
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_firmware_update, container, false)
        // Observers and listeners are attached right after inflation, using the freshly inflated
        // root instead of a stored view field.
        subscribeUI(view)
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Starts the model only after onCreate has linked the dashboard model and onCreateView has
        // subscribed the UI, so the first emitted values already have observers; onDestroyView
        // pairs this with onStop.
        firmwareUpdateViewModel.onStart()
    }

    /**
     * Binds every LiveData of the update model to views under the given root, tied to
     * viewLifecycleOwner so updates stop when the view is destroyed.
     */
    fun subscribeUI(view: View) {

        // Fills the header with the selected device's icon, type label, name and the firmware
        // version reported in the emitted status; a null status changes nothing.
        firmwareUpdateViewModel.deviceState.observe(viewLifecycleOwner, object : Observer<DeviceStatusModel?> {
            override fun onChanged(device: DeviceStatusModel?) {
                // Icon, type label and name come from the stored selected device, not from the
                // emitted status; only the version text is taken from the status.
                device?.let { device ->
                    VoltermanUtils.getSelectedDevice(requireContext())?.let {
                        // Type codes "1" to "4" each pick a themed icon attribute; any other code
                        // leaves the layout's default icon in place.
                        it.type?.let { type ->
                            when (type) {
                                "1" -> view.findViewById<AppCompatImageView>(R.id.icon).setImageDrawable(AttrUtils.getInstance().getImageFromAttr(R.attr.bifoldIcon,requireContext()))
                                "2" -> view.findViewById<AppCompatImageView>(R.id.icon).setImageDrawable(AttrUtils.getInstance().getImageFromAttr(R.attr.passportCoverIcon,requireContext()))
                                "3" -> view.findViewById<AppCompatImageView>(R.id.icon).setImageDrawable(AttrUtils.getInstance().getImageFromAttr(R.attr.cardHolderIcon,requireContext()))
                                "4" -> view.findViewById<AppCompatImageView>(R.id.icon).setImageDrawable(AttrUtils.getInstance().getImageFromAttr(R.attr.travelIcon,requireContext()))
                            }
                        }
                        // Looks up the label resource for the type code in the deviceType map and
                        // asserts it is present.
                        view.findViewById<AppCompatTextView>(R.id.deviceType).setText(deviceType[it.type]!!)
                        view.findViewById<AppCompatTextView>(R.id.deviceName).text =
                            it.name
                        view.findViewById<AppCompatTextView>(R.id.deviceVersion).text =
                            device.version
                    }


                }
            }
        })
        // Switches between the up-to-date panel and the ready-for-update panel; only the true
        // branch reads updateInfo.
        firmwareUpdateViewModel.hasUpgrade.observe(viewLifecycleOwner,
            object : Observer<Boolean> {
                override fun onChanged(hasUpgrade: Boolean) {
                    if (hasUpgrade) {
                        // Read directly rather than observed, so the version shown is whatever
                        // updateInfo holds when hasUpgrade turns true; a null model passes null
                        // into the placeholder.
                        val upgradeModel = firmwareUpdateViewModel.updateInfo.value
                        view.findViewById<View>(R.id.upToDateView).visibility = View.GONE
                        view.findViewById<View>(R.id.readyForUpdateView).visibility = View.VISIBLE
                        view.findViewById<AppCompatTextView>(R.id.newVersion).text =
                            (getString(
                                R.string.place_holder_firmware_version,
                                upgradeModel?.version
                            ))
                        // If the firmware package is already on the device, the install button
                        // (upload only) is shown; otherwise the download button starts a fresh
                        // download.
                        if (firmwareUpdateViewModel.isApkExist()) {
                            view.findViewById<MaterialButton>(R.id.installButton).visibility =
                                View.VISIBLE
                        } else {
                            view.findViewById<MaterialButton>(R.id.downloadButton).visibility =
                                View.VISIBLE

                        }
                    } else {
                        view.findViewById<View>(R.id.upToDateView).visibility = View.VISIBLE
                        view.findViewById<View>(R.id.readyForUpdateView).visibility = View.GONE
                    }
                }
            })

        // Main state machine of the screen: each stage hides and shows panels and sets back-button
        // and keep-screen-on state; a null stage is ignored.
        firmwareUpdateViewModel.firmwareUpdateProcess.observe(
            viewLifecycleOwner, object : Observer<FirmwareUpdateProcess?> {
                override fun onChanged(stage: FirmwareUpdateProcess?) {
                    stage?.let {
                        when (stage) {
                            // Download begins: every other panel is hidden so only the download
                            // progress panel remains, and back navigation and screen timeout are
                            // blocked until a result stage arrives.
                            FirmwareUpdateProcess.StartDownload -> {
                                view.findViewById<View>(R.id.walletVersionView).visibility =
                                    View.GONE
                                view.findViewById<View>(R.id.upToDateView).visibility =
                                    View.GONE
                                view.findViewById<View>(R.id.readyForUpdateView).visibility =
                                    View.GONE
                                view.findViewById<View>(R.id.uploadView).visibility = View.GONE
                                view.findViewById<View>(R.id.uploadSuccessView).visibility =
                                    View.GONE
                                view.findViewById<View>(R.id.failedView).visibility = View.GONE
                                view.findViewById<View>(R.id.downloadApkView).visibility =
                                    View.VISIBLE
                                dashboardViewModel.setBackEnabled(false)
                                keepScreenOn()
                            }

                            // Resets the download progress text and bar to zero so a retry starts
                            // from an empty display, then shows the failure panel with the
                            // retry-download button and hides the upload button.
                            FirmwareUpdateProcess.NetworkInterruptedInDownloadingProcess -> {
                                view.findViewById<TextView>(R.id.textViewDownloadProgress).text = (
                                        getString(
                                            R.string.zero_percent
                                        )
                                        )
                                view.findViewById<ProgressBar>(R.id.downloadProgressBar).progress =
                                    0
                                view.findViewById<View>(R.id.downloadApkView).visibility =
                                    View.GONE
                                view.findViewById<View>(R.id.failedView).visibility = View.VISIBLE
                                view.findViewById<MaterialButton>(R.id.downloadButtonNoInternet).visibility = View.VISIBLE
                                view.findViewById<MaterialButton>(R.id.uploadButton).visibility = View.GONE
                                view.findViewById<AppCompatTextView>(R.id.downloadFailedDesc).setText(R.string.required_firmware_upgrade_process_connection_lost_in_downloading_process)
                                dashboardViewModel.setBackEnabled(true)
                                turnOffScreenOn()
                            }

                            // Same failure panel as a network loss but with the invalid-package
                            // message; the progress bar keeps its last value.
                            FirmwareUpdateProcess.InvalidAPK -> {
                                view.findViewById<View>(R.id.downloadApkView).visibility =
                                    View.GONE
                                view.findViewById<View>(R.id.failedView).visibility = View.VISIBLE
                                view.findViewById<MaterialButton>(R.id.downloadButtonNoInternet).visibility = View.VISIBLE
                                view.findViewById<MaterialButton>(R.id.uploadButton).visibility = View.GONE
                                view.findViewById<AppCompatTextView>(R.id.downloadFailedDesc).setText(R.string.required_firmware_upgrade_process_invalid_apk)
                                dashboardViewModel.setBackEnabled(true)
                                turnOffScreenOn()
                            }

                            // A finished download goes straight into upload with no user action;
                            // the panels change again when the Connecting stage arrives.
                            FirmwareUpdateProcess.FirmwareNewVersionSuccessfullyDownloaded -> {
                                firmwareUpdateViewModel.uploadFirmwareUpdate()
                            }

                            // First upload stage: shows uploadView with its Wi-Fi Direct
                            // connection screen instead of the upload progress screen, and locks
                            // back navigation and the screen.
                            FirmwareUpdateProcess.Connecting->{
                                dashboardViewModel.setBackEnabled(false)
                                keepScreenOn()
                                view.findViewById<View>(R.id.walletVersionView).visibility =
                                    View.GONE
                                view.findViewById<View>(R.id.upToDateView).visibility =
                                    View.GONE
                                view.findViewById<View>(R.id.readyForUpdateView).visibility =
                                    View.GONE
                                view.findViewById<View>(R.id.uploadSuccessView).visibility =
                                    View.GONE
                                view.findViewById<View>(R.id.failedView).visibility = View.GONE
                                view.findViewById<View>(R.id.downloadApkView).visibility =
                                    View.GONE
                                view.findViewById<View>(R.id.uploadView).visibility = View.VISIBLE
                                view.findViewById<View>(R.id.uploadView).findViewById<LinearLayoutCompat>(R.id.uploadScreen).visibility = View.GONE
                                view.findViewById<View>(R.id.uploadView).findViewById<LinearLayoutCompat>(R.id.wifiDirectConnectionScreen).visibility = View.VISIBLE
                                view.findViewById<View>(R.id.uploadView).findViewById<AppCompatTextView>(R.id.labelWiFiDirectState).setText(R.string.wifi_direct_connecting_title)
                                view.findViewById<View>(R.id.uploadView).findViewById<AppCompatTextView>(R.id.labelWifidirectDesc).setText(R.string.wifi_direct_connecting_desc)
                            }

                            // Only swaps the connection labels; visibility stays as Connecting
                            // left it.
                            FirmwareUpdateProcess.Connected ->{
                                view.findViewById<View>(R.id.uploadView).findViewById<AppCompatTextView>(R.id.labelWiFiDirectState).setText(R.string.wifi_direct_connected_title)
                                view.findViewById<View>(R.id.uploadView).findViewById<AppCompatTextView>(R.id.labelWifidirectDesc).setText(R.string.wifi_direct_connected_desc)
                            }

                            // Connection established and transfer under way, so the connection
                            // screen is swapped for the upload progress screen inside uploadView.
                            FirmwareUpdateProcess.Processing ->{
                                view.findViewById<View>(R.id.uploadView).findViewById<LinearLayoutCompat>(R.id.wifiDirectConnectionScreen).visibility = View.GONE
                                view.findViewById<View>(R.id.uploadView).findViewById<LinearLayoutCompat>(R.id.uploadScreen).visibility = View.VISIBLE
                            }

                            // Hides every working and failure panel and shows the success panel,
                            // whose OK button navigates up; back navigation and screen timeout are
                            // restored.
                            FirmwareUpdateProcess.FirmwareSuccessfullyUploaded -> {
                                view.findViewById<View>(R.id.walletVersionView).visibility =
                                    View.GONE
                                view.findViewById<View>(R.id.upToDateView).visibility =
                                    View.GONE
                                view.findViewById<View>(R.id.readyForUpdateView).visibility =
                                    View.GONE
                                view.findViewById<View>(R.id.uploadView).visibility = View.GONE
                                view.findViewById<View>(R.id.failedView).visibility = View.GONE
                                view.findViewById<View>(R.id.downloadApkView).visibility =
                                    View.GONE
                                view.findViewById<View>(R.id.uploadSuccessView).visibility =
                                    View.VISIBLE
                                dashboardViewModel.setBackEnabled(true)
                                turnOffScreenOn()
                            }

                            // Resets the upload percentage to zero and shows the failure panel
                            // with the checksum message; the retry and upload button visibility
                            // inside that panel is left as the layout or an earlier stage set it.
                            FirmwareUpdateProcess.FirmwareUploadFailedSha1NotValid -> {
                                view.findViewById<View>(R.id.uploadView).findViewById<LinearLayoutCompat>(R.id.uploadScreen).findViewById<AppCompatTextView>(R.id.uploadPercentage).text =
                                    getString(R.string.zero_percent)
                                view.findViewById<View>(R.id.uploadView).visibility = View.GONE
                                view.findViewById<View>(R.id.failedView).visibility = View.VISIBLE
                                view.findViewById<AppCompatTextView>(R.id.downloadFailedDesc).setText(R.string.required_firmware_upgrade_error_wrong_sha1)
                                dashboardViewModel.setBackEnabled(true)
                                turnOffScreenOn()
                            }

                            // Same handling as the checksum failure, with the
                            // interrupted-connection message instead.
                            FirmwareUpdateProcess.FirmwareUploadFailedStatusNotOK -> {
                                view.findViewById<View>(R.id.uploadView).findViewById<LinearLayoutCompat>(R.id.uploadScreen).findViewById<AppCompatTextView>(R.id.uploadPercentage).text =
                                    getString(R.string.zero_percent)
                                view.findViewById<View>(R.id.uploadView).visibility = View.GONE
                                view.findViewById<View>(R.id.failedView).visibility = View.VISIBLE
                                view.findViewById<AppCompatTextView>(R.id.downloadFailedDesc).setText(R.string.required_firmware_upgrade_error_connection_with_wallet_interrupted)
                                dashboardViewModel.setBackEnabled(true)
                                turnOffScreenOn()
                            }
                        }
                    }
                }
            })

        // Turns byte counts into a whole percentage for the download text and bar.
        firmwareUpdateViewModel.downloadProcessInfo.observe(
            viewLifecycleOwner, object : Observer<FirmwareUpgradeModel> {
                override fun onChanged(downloadProcessInfo: FirmwareUpgradeModel) {
                    // The current size is widened to Long before multiplying by 100, and integer
                    // division truncates: currentSize 512 of totalSize 2048 gives 51200 / 2048 =
                    // 25, and 1023 of 2048 gives 102300 / 2048 = 49, not 50.
                    val progress: Long =
                        (downloadProcessInfo.currentSize.toLong() * 100) / downloadProcessInfo.totalSize
                    // The percent sign is passed as a format argument rather than written into the
                    // string resource.
                    view.findViewById<TextView>(R.id.textViewDownloadProgress).text = (
                            getString(
                                R.string.place_holder_firmware_progress,
                                progress.toString(),
                                "%"
                            )
                            )
                    view.findViewById<ProgressBar>(R.id.downloadProgressBar).progress =
                        progress.toInt()
                }
            })
        // The upload model already emits a percentage, so the value is shown as is; this looks up
        // the same uploadPercentage view that the failure stages reset through uploadScreen.
        firmwareUpdateViewModel.uploadProcessInfo.observe(
            viewLifecycleOwner, object : Observer<Int> {
                override fun onChanged(uploadProcessInfo: Int) {
                    view.findViewById<AppCompatTextView>(R.id.uploadPercentage).text = (
                            getString(
                                R.string.place_holder_firmware_progress,
                                uploadProcessInfo.toString(),
                                "%"
                            )
                            )
                }
            })

        // Both download buttons start the same download, one from the ready-for-update panel and
        // one as the retry on the failure panel.
        view.findViewById<MaterialButton>(R.id.downloadButton)
            .setOnClickListener(object :
                View.OnClickListener {
                override fun onClick(v: View?) {
                    firmwareUpdateViewModel.downloadFirmwareUpdate()
                }
            })
        view.findViewById<MaterialButton>(R.id.downloadButtonNoInternet)
            .setOnClickListener(object :
                View.OnClickListener {
                override fun onClick(v: View?) {
                    firmwareUpdateViewModel.downloadFirmwareUpdate()
                }
            })
        // Retries only the upload step, using the package already downloaded.
        view.findViewById<MaterialButton>(R.id.uploadButton)
            .setOnClickListener(object :
                View.OnClickListener {
                override fun onClick(v: View?) {
                    firmwareUpdateViewModel.uploadFirmwareUpdate()
                }
            })

        // Used when isApkExist reported a package: hides the three info panels at once, then
        // starts upload directly, skipping download; the Connecting stage then shows the upload
        // panel.
        view.findViewById<MaterialButton>(R.id.installButton)
            .setOnClickListener(object :
                View.OnClickListener {
                override fun onClick(v: View?) {
                    view.findViewById<View>(R.id.walletVersionView).visibility = View.GONE
                    view.findViewById<View>(R.id.upToDateView).visibility = View.GONE
                    view.findViewById<View>(R.id.readyForUpdateView).visibility = View.GONE
                    firmwareUpdateViewModel.uploadFirmwareUpdate()
                }
            })
        // Shown on the success panel; leaves this screen through the shared dashboard model.
        view.findViewById<MaterialButton>(R.id.okButton).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                dashboardViewModel.navigateUp()
            }
        })
    }

    /**
     * Sets the window flag that stops the display from timing out while this activity's window is
     * visible; used while download or connection is in progress.
     */
    private fun keepScreenOn() {
        requireActivity().window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * Clears the same flag; safe to call when it was never set, which the final stages and
     * onDestroyView rely on.
     */
    private fun turnOffScreenOn() {
        requireActivity().window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * Stops the model and clears the keep-screen-on flag so leaving the screen mid-update doesn't
     * leave the activity window held awake.
     */
    override fun onDestroyView() {
        firmwareUpdateViewModel.onStop()
        turnOffScreenOn()
        super.onDestroyView()
    }
}
