/*
 * Runs the QR scan step of adding a device: a BarcodeReader child fragment reports reads to
 * QRScanViewModel, and the fragment reacts to two LiveData values from that view model. A
 * Volterman device read leads to the success screen with the view model's device, and any other
 * read leads to the failure screen. An alert message shows a dialog whose button navigates up.
 * Each handled value is reset afterwards, so a view recreated later does not act on it again.
 */
package com.galtario.volterman2.view.device.qr

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import com.afollestad.materialdialogs.MaterialDialog
import com.galtario.volterman2.R
import com.galtario.volterman2.utils.QRscanResult
import com.galtario.volterman2.view.BaseFragment
import com.galtario.volterman2.view.ManageDeviceActivity
import com.galtario.volterman2.view.ManageDeviceFrom
import com.galtario.volterman2.viewmodel.device.QRScanViewModel
import info.androidhive.barcode.BarcodeReader
import androidx.lifecycle.ViewModelProvider

class QRScanFragment : BaseFragment() {

    lateinit var qrScanViewModel: QRScanViewModel
    private lateinit var manageDeviceActivity: ManageDeviceActivity
    private lateinit var from: ManageDeviceFrom
    private lateinit var barcodeReader: BarcodeReader

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast ties this fragment to ManageDeviceActivity; any other host throws
        // ClassCastException.
        manageDeviceActivity = requireActivity() as ManageDeviceActivity
        from = manageDeviceActivity.from
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_qrscan, container, false)
        subscribeUI()
        return view
    }

    private fun subscribeUI() {
        setViewModel(ViewModelProvider(this).get(QRScanViewModel::class.java))
        qrScanViewModel = this.vm()
        qrScanViewModel.setLifecycle(this.lifecycle)
        // The reader is looked up in the child fragment manager after inflation, since it is
        // declared in this fragment's layout.
        barcodeReader =
            childFragmentManager.findFragmentById(R.id.barcodeReaderFragment) as BarcodeReader
        barcodeReader.setListener(qrScanViewModel)

        qrScanViewModel.alertDialogMessage.observe(
            viewLifecycleOwner,
            Observer { alertDialog ->
                alertDialog?.let {
                    if (alertDialog.show) {
                        MaterialDialog(this.requireContext()).show {
                            this.title(res = alertDialog.title)
                            this.positiveButton(res = alertDialog.button)
                            this.message(res = alertDialog.message)
                            positiveButton {
                                findNavController().navigateUp()
                            }
                        }
                        // Clearing the value keeps LiveData from handing the same alert to an
                        // observer attached when the view is recreated.
                        qrScanViewModel.alertDialogMessage.value = null
                    }
                }
            })

        qrScanViewModel.scanned.observe(viewLifecycleOwner, Observer { qrResult ->
            qrResult?.let {
                // None is ignored.
                when (qrResult) {
                    QRscanResult.VoltermanDevice -> {
                        barcodeReader.playBeep()
                        // Pausing keeps further reads from reporting a second result while
                        // navigation is under way.
                        barcodeReader.pauseScanning()
                        findNavController().navigate(
                            QRScanFragmentDirections.actionToQrSuccess(
                                qrScanViewModel.device
                            )
                        )
                        // Reset to None after navigating, so coming back to this screen does not
                        // trigger the success navigation again.
                        qrScanViewModel.scanned.value = QRscanResult.None
                    }
                    QRscanResult.OtherDevice -> {
                        findNavController().navigate(QRScanFragmentDirections.actionToQrFailed())
                        qrScanViewModel.scanned.value = QRscanResult.None
                    }
                    else -> {}
                }
            }
        })
    }
}
