/*
 * Lets the user name a device that arrived from a QR scan, and reacts to the result of assigning
 * it. onCreate puts the device from the navigation arguments into a DeviceNameViewModel.
 * onCreateView inflates the layout, and subscribeUI wires the save button, the keyboard's Done
 * action and three LiveData observers. A rejected name shows an inline error on the field. An
 * error reason from the view model opens one of two dialogs that lead back to device management,
 * and a true deviceAssigned value re-enables back navigation, opens the tutorial and finishes the
 * activity.
 */
package com.galtario.volterman2.view.device

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ProgressBar
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController

import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.galtario.volterman2.R
import com.galtario.volterman2.tutorial.TutorialActivity
import com.galtario.volterman2.view.BaseFragment
import com.galtario.volterman2.view.ManageDeviceActivity
import com.galtario.volterman2.viewmodel.device.DeviceNameViewModel

/**
 * A simple [Fragment] subclass.
 */
class DeviceNameFragment : BaseFragment() {

    /**
     * Set in onCreate, so any read before that throws UninitializedPropertyAccessException.
     */
    private lateinit var deviceNameViewModel: DeviceNameViewModel
    /**
     * The cast in onCreate throws ClassCastException if any other activity hosts this fragment;
     * the reference is kept to re-enable back navigation before leaving this screen.
     */
    private lateinit var manageDeviceActivity: ManageDeviceActivity


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        manageDeviceActivity = requireActivity() as ManageDeviceActivity
        // ViewModelProvider(this) scopes the view model to this fragment, so it survives
        // configuration changes but is not shared with the activity's other fragments.
        setViewModel(ViewModelProvider(this).get(DeviceNameViewModel::class.java))
        deviceNameViewModel = vm()
        // With no arguments no device is set on the view model; when arguments exist, fromBundle
        // throws if the device entry is missing or null.
        arguments?.let {
            val args = DeviceNameFragmentArgs.fromBundle(it)
            deviceNameViewModel.setDevice(args.qrScanResultDevice)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_device_name, container, false)
        subscribeUI(view)
        return view
    }

    private fun subscribeUI(view: View) {
        // Observing with viewLifecycleOwner ties each observer to the view, so observers stop when
        // the view is destroyed and do not pile up when onCreateView runs again.
        deviceNameViewModel.isLoading.observe(viewLifecycleOwner, Observer { isLoading ->
            if (isLoading) {
                view.findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
            } else {
                view.findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE
            }
        })

        view.findViewById<MaterialButton>(R.id.saveButton).setOnClickListener {
            // A false result from setDeviceName shows the too-short message on the field; a true
            // result leaves the outcome to the view model's LiveData.
            if (!deviceNameViewModel.setDeviceName(view.findViewById<TextInputEditText>(R.id.deviceName).text.toString())) {
                view.findViewById<TextInputEditText>(R.id.deviceName).error =
                    getString(R.string.device_name_is_short)
            }
        }


        deviceNameViewModel.errorMessage.observe(viewLifecycleOwner, Observer {
            // Null values are ignored, and any reason other than the two handled below shows
            // nothing.
            it?.let { errorDialogReason ->

                when (errorDialogReason) {
                    DeviceNameViewModel.ErrorDialogReason.ConnectToMyAccount -> {
                        showConnectToMyAccountDialog()
                    }
                    DeviceNameViewModel.ErrorDialogReason.ConnectToAnother -> {
                        showConnectToAnotherAccountDialog()
                    }
                    else -> Unit
                }
            }
        })

        // Only a true value acts; false leaves the screen as it is.
        deviceNameViewModel.deviceAssigned.observe(viewLifecycleOwner, Observer { assigned ->
            if (assigned) {
                manageDeviceActivity.enableBack()
                // Finishing right after starting the tutorial removes this activity, so back from
                // the tutorial does not return here.
                requireActivity().startActivity(TutorialActivity.newIntentOnTop(requireContext()))
                requireActivity().finish()
            }
        })

        // The Done key hides the keyboard and goes through the save button's click handler, so
        // both inputs run the same name check; returning false for other actions leaves them to
        // default handling.
        view.findViewById<TextInputEditText>(R.id.deviceName).setOnEditorActionListener { v, actionId, event ->
            return@setOnEditorActionListener when (actionId) {
                EditorInfo.IME_ACTION_DONE -> {
                    hideKeyboard(v)
                    view.findViewById<MaterialButton>(R.id.saveButton).performClick()
                    true
                }
                else -> false
            }
        }
    }

    /**
     * Same as showConnectToMyAccountDialog except for the message; OK re-enables back, navigates
     * to device management and dismisses the dialog.
     */
    private fun showConnectToAnotherAccountDialog() {
        MaterialDialog(requireContext()).show {
            title(R.string.dialog_title_wallet_already_connect)
            message(R.string.dialog_content_this_wallet_connect_to_another_account)
            cornerRadius(2f)
            positiveButton(R.string.dialog_button_ok) {
                // Back is re-enabled before leaving, as it is after a successful assignment.
                manageDeviceActivity.enableBack()
                this@DeviceNameFragment.findNavController()
                    .navigate(DeviceNameFragmentDirections.actionToManageDevice())
                it.dismiss()
            }
        }
    }

    private fun showConnectToMyAccountDialog() {
        MaterialDialog(requireContext()).show {
            title(R.string.dialog_title_wallet_already_connect)
            message(R.string.dialog_content_this_wallet_connect_to_my_account)
            cornerRadius(2f)
            positiveButton(R.string.dialog_button_ok) {
                manageDeviceActivity.enableBack()
                this@DeviceNameFragment.findNavController()
                    .navigate(DeviceNameFragmentDirections.actionToManageDevice())
                it.dismiss()
            }
        }
    }
}
