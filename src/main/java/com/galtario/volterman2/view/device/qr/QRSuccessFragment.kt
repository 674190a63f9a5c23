package com.galtario.volterman2.view.device.qr

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.navigation.fragment.findNavController
import com.galtario.volterman2.R
import com.galtario.volterman2.model.DeviceModel
import com.galtario.volterman2.view.BaseFragment
import com.galtario.volterman2.view.ManageDeviceActivity

class QRSuccessFragment : BaseFragment() {

    private lateinit var manageDeviceActivity: ManageDeviceActivity
    private lateinit var device: DeviceModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        manageDeviceActivity = requireActivity() as ManageDeviceActivity
        // If arguments is null, device stays uninitialised and the delayed navigate throws
        // UninitializedPropertyAccessException.
        arguments?.let {
            device = QRSuccessFragmentArgs.fromBundle(it).qrScanResultDevice
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_qrsuccess, container, false)
        subscribeUI()
        return view
    }

    private fun subscribeUI() {
        // Back is blocked so the user cannot leave during the pause below.
        manageDeviceActivity.disableBack()
        // Shows the success screen for 3000 ms (3 s), then moves on to naming the scanned device.
        // A fragment gone meanwhile (the activity recreated) leaves it to its new instance.
        Handler().postDelayed({
            if (isAdded) findNavController().navigate(QRSuccessFragmentDirections.actionToDeviceName(device))
        }, 3000)
    }
}
