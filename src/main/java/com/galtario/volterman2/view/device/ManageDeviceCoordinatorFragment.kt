/*
 * Offers a choice between two device setup flows. Tapping the wallet image navigates to the device
 * QR start destination, and tapping the passport image navigates to the PC connection start.
 * ManageDeviceViewModel is fetched at activity scope in onCreate.
 */
package com.galtario.volterman2.view.device

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController

import com.galtario.volterman2.R
import com.galtario.volterman2.view.BaseFragment
import com.galtario.volterman2.viewmodel.device.ManageDeviceViewModel

/**
 * A simple [Fragment] subclass.
 */
class ManageDeviceCoordinatorFragment : BaseFragment() {

    private lateinit var manageDeviceViewModel: ManageDeviceViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Activity scope gives the same instance that other fragments of this activity receive
        // from ViewModelProvider(requireActivity()), and it lives as long as the activity.
        manageDeviceViewModel = ViewModelProvider(requireActivity()).get(ManageDeviceViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_manage_device_coordinator, container, false)
        subscribeUI(view)
        return view
    }

    private fun subscribeUI(view: View) {
        // Each click looks up the nav controller at that moment and navigates with an
        // argument-free action, so nothing is passed to the next screen.
        view.findViewById<AppCompatImageView>(R.id.wallet).setOnClickListener {
            findNavController().navigate(
                ManageDeviceCoordinatorFragmentDirections.actionManageDeviceCoordinatorFragmentToNavDeviceQrStart()
            )
        }

        view.findViewById<AppCompatImageView>(R.id.passport).setOnClickListener {
            findNavController().navigate(
                ManageDeviceCoordinatorFragmentDirections.actionToPCConnectionStart()
            )
        }
    }
}
