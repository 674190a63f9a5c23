/*
 * Shows the user's devices in a list, with loading and empty states and dialogs to delete, rename
 * and log out. onCreate gets an activity-scoped ManageDeviceViewModel, copies the activity's
 * `from` value into it, and builds the adapter, whose callbacks pass taps and context-menu actions
 * to the view model. subscribeUI, run from onCreateView, observes the view model's LiveData. The
 * deleteDevice and renameDevice events are set back to null after each dialog, so each request
 * opens one dialog. onStart asks for the device list each time the fragment starts.
 */
package com.galtario.volterman2.view.device

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.galtario.volterman2.R
import com.galtario.volterman2.VoltermanRepository
import com.galtario.volterman2.adapters.DevicesAdapter
import com.galtario.volterman2.adapters.ManageDeviceActionType
import com.galtario.volterman2.connection.ConnectionActivity
import com.galtario.volterman2.model.DeviceModel
import com.galtario.volterman2.utils.MainActivityResult
import com.galtario.volterman2.utils.ManageDeviceViewType
import com.galtario.volterman2.utils.VoltermanUtils
import com.galtario.volterman2.view.BaseFragment
import com.galtario.volterman2.view.AuthenticationActivity
import com.galtario.volterman2.view.ManageDeviceActivity
import com.galtario.volterman2.view.ManageDeviceFrom
import com.galtario.volterman2.viewmodel.device.ManageDeviceViewModel

class ManageDeviceFragment : BaseFragment() {

    /**
     * Created in onCreate with an empty list and filled later by the devices observer. It must
     * exist before subscribeUI attaches it, which holds because onCreate runs before onCreateView.
     */
    private lateinit var adapter: DevicesAdapter

    private lateinit var manageDeviceActivity: ManageDeviceActivity

    /**
     * Assigned in onCreate before any other method reads it. The menu, the observers and onResume
     * all depend on it.
     */
    internal lateinit var manageDeviceViewModel: ManageDeviceViewModel


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoping the provider to the activity gives other fragments of the same activity the same
        // ManageDeviceViewModel instance.
        viewModel = requireActivity().run {
            ViewModelProvider(this).get(ManageDeviceViewModel::class.java)
        }
        manageDeviceViewModel = vm()
        manageDeviceViewModel.setLifecycle(lifecycle)
        manageDeviceActivity = requireActivity() as ManageDeviceActivity
        // Copied here because onCreateOptionsMenu and onResume read `from` from the view model,
        // not from the activity.
        manageDeviceViewModel.from = manageDeviceActivity.from
        setHasOptionsMenu(true)

        // A tap on a device asks the view model to connect to it, opens ConnectionActivity and
        // finishes this activity. A context-menu action goes to contextMenuAction, and its results
        // come back through the deleteDevice and renameDevice LiveData observed in subscribeUI.
        adapter = DevicesAdapter(ArrayList(), requireContext(), { item: DeviceModel ->
            manageDeviceViewModel.connectToDevice(item)
            startActivity(ConnectionActivity.newIntent(requireContext()))
            requireActivity().finish()
        }, { item: DeviceModel, actionType: ManageDeviceActionType ->
            manageDeviceViewModel.contextMenuAction(item, actionType)
        })
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_manage_device, container, false)
        subscribeUI(view)
        return view
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.manage_device, menu)
        // When the screen was opened from Settings, the logout item stays in the menu but is
        // hidden.
        if (manageDeviceViewModel.from == ManageDeviceFrom.Settings) {
            menu.findItem(R.id.menu_item_logout)?.apply { isVisible = false }
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // Leaving through the home button reports MainActivityResult.DoNothing to the
                // caller before finishing.
                requireActivity().setResult(MainActivityResult.DoNothing.code)
                requireActivity().finish()
            }
            R.id.menu_item_logout -> {
                val dialog = MaterialDialog(requireContext()).apply {
                    title(R.string.dialog_title_log_out)
                    message(R.string.dialog_content_logout)
                    cornerRadius(2f)
                    negativeButton(R.string.dialog_button_no)
                    positiveButton(R.string.dialog_button_yes)
                }
                dialog.positiveButton {
                    // Authentication is started only inside the logout callback, so it opens after
                    // the view model has finished its logout work.
                    manageDeviceViewModel.logout {
                        requireContext().startActivity(
                            AuthenticationActivity.newIntentOnTop(
                                requireContext()
                            )
                        )
                        requireActivity().finish()
                    }

                }
                dialog.show()
                // Returning true marks the logout item as handled, so the superclass is not
                // consulted for it.
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun subscribeUI(view: View) {

        // Observing with viewLifecycleOwner removes these observers when the view is destroyed, so
        // recreating the view does not stack duplicate observers.
        manageDeviceViewModel.devices.observe(viewLifecycleOwner, Observer {
            adapter.setDevices(it)
        })

        manageDeviceViewModel.isLoading.observe(viewLifecycleOwner, Observer {
            if (it) {
                // INVISIBLE hides the progress bar but keeps its space in the layout.
                view.findViewById<ProgressBar>(R.id.progressBar).visibility =
                    View.VISIBLE
            } else {
                view.findViewById<ProgressBar>(R.id.progressBar).visibility =
                    View.INVISIBLE
            }
        })

        manageDeviceViewModel.deleteDevice.observe(viewLifecycleOwner, Observer {
            it?.let { device ->

                if (device.type == "2") {
                    showDeletePCDeviceDialog(device)
                } else {
                    showDeleteWalletDialogModel(device)
                }
                // LiveData hands its last value to each new observer, so clearing it stops the
                // dialog from reappearing when the view is recreated. The null this produces is
                // ignored by the `?.let` above.
                manageDeviceViewModel.deleteDevice.value = null
            }
        })

        manageDeviceViewModel.renameDevice.observe(viewLifecycleOwner, Observer { device ->
            device?.let {
                val dialog = MaterialDialog(requireContext()).apply {
                    title(R.string.dialog_title_rename_device)
                    customView(R.layout.change_name_custom_view)
                    cornerRadius(2f)
                    // With auto-dismiss off and cancelling disabled, the dialog closes only
                    // through its buttons. This lets the positive button keep it open when the
                    // name is rejected.
                    noAutoDismiss()
                    cancelable(false)
                    negativeButton(R.string.dialog_button_cancel) { dialog -> dialog.dismiss() }
                    positiveButton(R.string.button_save) { dialog ->
                        val newName = findViewById<View>(R.id.editTextNewName)
                        // If checkNewNameLenght rejects the text, no rename is requested and the
                        // field shows an error instead.
                        if (manageDeviceViewModel.checkNewNameLenght((newName as AppCompatEditText).text.toString())) {
                            manageDeviceViewModel.renameDevice(
                                device,
                                newName.text.toString()
                            )
                            // Emitted right after renameDevice is called, without waiting for any
                            // result, so listeners of reloadDevices refresh their device lists.
                            VoltermanRepository.instance.reloadDevices.onNext(true)
                            dialog.dismiss()
                        } else {
                            newName.error = getString(R.string.device_name_is_required)
                        }
                    }
                }
                dialog.show()
                // The views of the custom layout are filled in after show(), using the same dialog
                // instance that the buttons act on.
                dialog.getCustomView().apply {
                    findViewById<TextView>(R.id.textViewFunctionName).setText(R.string.label_device_name)
                    findViewById<TextView>(R.id.textViewName).text = device.name
                    findViewById<AppCompatEditText>(R.id.editTextNewName).setHint(R.string.new_name_hint)
                    // The keyboard's Done action hides the keyboard and clicks the positive
                    // button, so it goes through the same validation as tapping Save. Other editor
                    // actions return false and are left to the default handling.
                    findViewById<AppCompatEditText>(R.id.editTextNewName).setOnEditorActionListener { v, actionId, _ ->
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            hideKeyboard(v)
                            dialog.getActionButton(WhichButton.POSITIVE).performClick()
                            return@setOnEditorActionListener true
                        }
                        return@setOnEditorActionListener false
                    }
                }
                manageDeviceViewModel.renameDevice.value = null
            }
        })

        // Only DeviceListView and EmptyView change visibility. Any other view type leaves both
        // views as they are.
        manageDeviceViewModel.manageDeviceViewType.observe(viewLifecycleOwner, Observer {
            it?.let { type ->
                when (type) {
                    ManageDeviceViewType.DeviceListView -> {
                        view.findViewById<RelativeLayout>(R.id.emptyView).visibility = View.GONE
                        view.findViewById<RecyclerView>(R.id.devicesList).visibility =
                            View.VISIBLE
                    }
                    ManageDeviceViewType.EmptyView -> {
                        view.findViewById<RecyclerView>(R.id.devicesList).visibility =
                            View.GONE
                        view.findViewById<RelativeLayout>(R.id.emptyView).visibility =
                            View.VISIBLE
                    }
                    else -> {
                    }
                }
            }
        })

        manageDeviceViewModel.logOut.observe(viewLifecycleOwner, Observer {
            // The flow continues only for a true value. A false or null value does nothing.
            it?.let { shouldLogOut ->
                if (shouldLogOut) {
                    // Logs out with no confirmation dialog. The callback's flag decides whether to
                    // leave the screen, and on false the user stays here.
                    VoltermanUtils.logOutWithoutDialog(
                        requireContext(),
                        requireActivity().application
                    ) { logout ->
                        if (logout) {
                            startActivity(AuthenticationActivity.newIntent(requireContext()))
                            requireActivity().setResult(MainActivityResult.DoNothing.code)
                            // finishAffinity closes this activity and the activities below it in
                            // the same task, so after logout only the authentication screen
                            // remains.
                            requireActivity().finishAffinity()
                        }

                    }

                }
            }
        })

        view.findViewById<RecyclerView>(R.id.devicesList).run {
            layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
            // The qualified name is needed because inside `run` the bare `adapter` would be the
            // RecyclerView's own property.
            adapter = this@ManageDeviceFragment.adapter
        }

        view.findViewById<RelativeLayout>(R.id.addNewDeviceLayout).setOnClickListener {
            // Adding a device is handled by the device coordinator destination in the navigation
            // graph. Coming back here restarts this fragment, and onStart reloads the list.
            findNavController().navigate(
                ManageDeviceFragmentDirections.actionToDeviceCoordinator()
            )
        }
    }

    private fun showDeletePCDeviceDialog(device: DeviceModel) {
        val dialog = MaterialDialog(requireContext()).apply {
            title(R.string.dialog_title_delete_device)
            message(R.string.dialog_content_delete_passport_cover)
            cornerRadius(2f)
            positiveButton(R.string.dialog_button_yes)
            negativeButton(R.string.dialog_button_cancel)
        }
        // Only the positive button deletes the device. Cancel just closes the dialog.
        dialog.positiveButton {
            manageDeviceViewModel.deleteDevice(device)
        }
        dialog.show()
    }

    private fun showDeleteWalletDialogModel(device: DeviceModel) {
        val deleteDeviceDialog = MaterialDialog(requireContext()).apply {
            title(R.string.dialog_title_delete_device)
            message(R.string.dialog_content_delete_wallet)
            cornerRadius(2f)
            positiveButton(R.string.dialog_button_yes)
            negativeButton(R.string.dialog_button_cancel)
        }
        // Follows the same steps as the PC dialog, with the wallet message.
        deleteDeviceDialog.positiveButton {
            manageDeviceViewModel.deleteDevice(device)
        }
        deleteDeviceDialog.show()
    }

    override fun onStart() {
        super.onStart()
        // Reloads each time the fragment starts, so the list is current again after returning from
        // navigation or from another screen.
        manageDeviceViewModel.loadDevices()
    }

    override fun onResume() {
        super.onResume()
        // Enabled in onResume, so the back button is turned on each time the screen comes back to
        // the front while opened from Settings.
        if (manageDeviceViewModel.from == ManageDeviceFrom.Settings) {
            manageDeviceActivity.enableBackButton()
        }
    }

}
