/*
 * Drives the hotspot screen, where it shows and changes hotspot state, connected devices, balance
 * and bundle data, and the hotspot's name and password. The fragment gets its HotspotViewModel and
 * shares the activity's DashboardViewModel with it in onCreate. It wires click streams in
 * onCreateView and attaches LiveData observers and the device list adapter in onActivityCreated,
 * and only then calls onStart on the view model. The view model sends data back through LiveData
 * and through callbacks or return values from the dialogs. onDestroy calls onStop on the view
 * model and closes the HelpWrapper hint overlay.
 */
package com.galtario.volterman2.hotspot

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.doOnPreDraw
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.jakewharton.rxbinding3.view.clicks
import com.galtario.volterman2.HelpWrapper
import com.galtario.volterman2.R
import com.galtario.volterman2.VoltermanRepository
import com.galtario.volterman2.adapters.HotspotAdapter
import com.galtario.volterman2.dashboard.DashboardViewModel
import com.galtario.volterman2.model.BalanceInfo
import com.galtario.volterman2.model.WiFiHotspotModel
import com.galtario.volterman2.utils.AppTheme
import com.galtario.volterman2.utils.AttrUtils
import com.galtario.volterman2.utils.HintType
import com.galtario.volterman2.utils.TextUtils
import com.galtario.volterman2.utils.VoltermanUtils
import com.galtario.volterman2.view.BaseFragment

import io.reactivex.android.schedulers.AndroidSchedulers

import java.util.concurrent.TimeUnit

class HotspotFragment : BaseFragment() {
    /**
     * Set in onCreate. Reading it before then throws UninitializedPropertyAccessException.
     */
    private lateinit var hotspotViewModel: HotspotViewModel
    /**
     * Created in onActivityCreated. updateConnectedDevicesList calls it with ?. so the row update
     * is skipped while it is null, but the label text is still set.
     */
    private var connectedDevicesAdapter: HotspotAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view model is registered through setViewModel and read back through vm() with the
        // type inferred from the field. ViewModelProvider(this) keeps one instance for this
        // fragment across configuration changes.
        setViewModel(ViewModelProvider(this).get(HotspotViewModel::class.java))
        this.hotspotViewModel = vm()
        // Scoped to requireActivity(), so this is the same DashboardViewModel instance any other
        // fragment of the activity gets. It is assigned here, before onActivityCreated calls
        // hotspotViewModel.onStart().
        hotspotViewModel.dashboardViewModel =
                ViewModelProvider(requireActivity()).get(DashboardViewModel::class.java)
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val root = inflater.inflate(R.layout.fragment_hotspot, container, false)
        // The freshly inflated root is passed in because requireView() would throw here: the
        // fragment's view is only set after onCreateView returns.
        subscribeUI(root)
        return root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Without this call, onCreateOptionsMenu is never invoked and the rename, password and
        // history items do not appear.
        setHasOptionsMenu(true)
        // Paints the bottom button from the repository's current hotspot state before the first
        // deviceState emission arrives.
        invalidateBottomView()


        // Null emissions are ignored, so the last shown list and label stay as they are.
        hotspotViewModel.hotspotInfo.observe(viewLifecycleOwner, Observer { hotspotInfo ->
            if (hotspotInfo != null) updateConnectedDevicesList(hotspotInfo)

        })


        // One BalanceInfo feeds both the balance text and the bundle line. updateBalanceInfo also
        // starts the exchange-rate load, whose result comes back through the exchangeResult
        // observer set in subscribeUI.
        hotspotViewModel.balanceInfo.observe(viewLifecycleOwner, Observer { balanceInfo ->
            if (balanceInfo != null) {
                updateBalanceInfo(balanceInfo)
                updateBundleInfo(balanceInfo.bundles)
            }
        })

        // Each state change repaints the bottom button first. Then the connected-devices label and
        // list are shown and textViewWiFiState hidden while the hotspot is on, and the reverse
        // while it is off.
        hotspotViewModel.deviceState.observe(viewLifecycleOwner, Observer { deviceStatus ->
            if (deviceStatus != null) {
                invalidateBottomView()
                if (deviceStatus.isHotspotEnabled) {
                    requireView().findViewById<AppCompatTextView>(R.id.connectedDevicesLabel).visibility = View.VISIBLE
                    requireView().findViewById<AppCompatTextView>(R.id.textViewWiFiState).visibility = View.GONE
                    requireView().findViewById<RecyclerView>(R.id.connectedDevices).visibility =
                            View.VISIBLE
                } else {
                    requireView().findViewById<AppCompatTextView>(R.id.connectedDevicesLabel).visibility = View.GONE
                    requireView().findViewById<AppCompatTextView>(R.id.textViewWiFiState).visibility = View.VISIBLE
                    requireView().findViewById<RecyclerView>(R.id.connectedDevices).visibility = View.GONE
                }
            }
        })

        hotspotViewModel.showHints.observe(viewLifecycleOwner, Observer {
            if (it) {
                // showHints only schedules the overlay for the next pre-draw, so hintsShown() runs
                // before the overlay is actually on screen.
                showHints()
                hotspotViewModel.hintsShown()
            }
        })
        // The adapter is attached to the RecyclerView whose layout manager and divider were set in
        // subscribeUI.
        connectedDevicesAdapter = HotspotAdapter(requireContext())
        requireView().findViewById<RecyclerView>(R.id.connectedDevices).adapter =
                connectedDevicesAdapter


        // Called last, after every observer and the adapter are in place.
        hotspotViewModel.onStart()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // The inflated item ids are the ones matched in onOptionsItemSelected.
        inflater.inflate(R.menu.hotspot_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        // Returns true for the three handled ids. Any other id returns false so the item can be
        // handled elsewhere.
        return when (menuItem.itemId) {
            R.id.menu_item_change_hotspot_password -> {
                changeHotspotPassword()
                true
            }
            R.id.menu_item_change_wifi_name -> {
                changeHotspotName()
                true
            }
            R.id.menu_item_payment_history -> {
                // Uses the generated directions class for this fragment's navigation graph
                // actions.
                findNavController().navigate(HotspotFragmentDirections.actionHotspotToPaymentHistory())
                true
            }
            else -> false
        }
    }

    override fun onDestroy() {
        // Ends the view model work started in onActivityCreated. It also calls
        // HelpWrapper.finish(), the same call the hint's buttons make, so a hint opened by this
        // screen is closed with it.
        hotspotViewModel.onStop()
        HelpWrapper.finish()
        super.onDestroy()
    }

    //region INIT
    private fun subscribeUI(view: View) {
        // Every emission hides the progress circle and shows the text. The circle stays visible
        // until the first exchange result after loadExchangeRate.
        hotspotViewModel.exchangeResult.observe(viewLifecycleOwner, Observer {
            view.findViewById<ProgressBar>(R.id.circleProgressView).visibility = View.GONE
            view.findViewById<AppCompatTextView>(R.id.exchangeResult).text = it
        })

        // Each of the four click streams uses throttleFirst: the first click passes and further
        // clicks are dropped for 2000 ms. For example, taps at 0 ms and 300 ms give one action,
        // and a tap at 2100 ms gives a second. observeOn keeps the handlers on the main thread,
        // where they touch views and open dialogs. All subscriptions go into compositeDisposable
        // so they can be disposed together.
        compositeDisposable.addAll(

            view.findViewById<MaterialButton>(R.id.activateButton).clicks()
                .throttleFirst(2000, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // Opens a confirmation dialog. Activation itself happens only from the
                    // dialog's positive button.
                    activateBundle()
                },
            view.findViewById<MaterialButton>(R.id.creditButton).clicks()
                .throttleFirst(2000, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // openWebPage fills this format string's three %s placeholders with the device
                    // id, the access token and the currency name, in that order.
                    openWebPage("https://my.provider.example/public/tariffs?deviceId=%s&token=%s&currency=%s")
                },
            view.findViewById<RelativeLayout>(R.id.infoView).clicks()
                .throttleFirst(2000, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // openInfoView returns without a dialog when the repository reports no
                    // connection.
                    openInfoView()
                },
            view.findViewById<FloatingActionButton>(R.id.bottomIcon).clicks()
                .throttleFirst(2000, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // Taps are ignored while a hint overlay is showing, so the hotspot is not
                    // toggled underneath the hint.
                    if (HelpWrapper.isShowing()) return@subscribe
                    hotspotViewModel.toggleHotspot()
                }
        )

        // A vertical, non-reversed list, with a divider drawn between rows by the item decoration
        // below.
        view.findViewById<RecyclerView>(R.id.connectedDevices).layoutManager =
                LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)

        view.findViewById<RecyclerView>(R.id.connectedDevices).addItemDecoration(
                DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL)
        )
    }

    /**
     * The default reads the repository's current value. The observer in onActivityCreated always
     * passes its own argument.
     */
    private fun updateConnectedDevicesList(
            hotspotInfo: WiFiHotspotModel? =
                VoltermanRepository.getInstance().hotspotInfo.value
    ) {
        if (hotspotInfo != null) {
            // The label text depends on whether the list is empty. The adapter receives the list
            // in both cases.
            if (hotspotInfo.connectedDevices.isEmpty()) {
                requireView().findViewById<AppCompatTextView>(R.id.connectedDevicesLabel).text =
                        getString(R.string.label_no_connected_devices)
            } else {
                requireView().findViewById<AppCompatTextView>(R.id.connectedDevicesLabel).text =
                        getString(R.string.label_connected_devices)
            }
            connectedDevicesAdapter?.updateConnectedDevices(hotspotInfo.connectedDevices)
        }
    }

    /**
     * The default argument reads the repository's balance stream. The balanceInfo observer always
     * passes its own value.
     */
    private fun updateBalanceInfo(
            balanceInfo: BalanceInfo? =
                VoltermanRepository.getInstance().balanceInfo.blockingLast()
    ) {
        if (balanceInfo != null) {
            // The balance is inserted into a formatted string resource as its argument.
            requireView().findViewById<AppCompatTextView>(R.id.balance).text = getString(R.string.place_holder_balance, balanceInfo.balance)
            // Starts the conversion of this balance. Its result shows up in the exchangeResult
            // view.
            hotspotViewModel.loadExchangeRate(balanceInfo.balance)
        }
    }

    /**
     * Only the first bundle is displayed. Any later entries in the list are not shown.
     */
    private fun updateBundleInfo(bundles: List<com.galtario.volterman2.model.Bundle>) {
        // The activate button is visible only when there are no bundles, and hidden as soon as at
        // least one exists.
        if (bundles.isEmpty()) {
            requireView().findViewById<MaterialButton>(R.id.activateButton).visibility = View.VISIBLE
        } else {
            val bundle = bundles[0]
            // Both values are multiplied by 1024 before formatting. For example, a count of 2048
            // is passed to formatFileSize as 2097152.
            val downloadCount = VoltermanUtils.formatFileSize(bundle.count * 1024)
            val totalMb = VoltermanUtils.formatFileSize(bundle.total * 1024)
            requireView().findViewById<AppCompatTextView>(R.id.internetBalance).text =
                    getString(R.string.label_hotspot_bundle_info, downloadCount, totalMb, bundle.date)
            requireView().findViewById<MaterialButton>(R.id.activateButton).visibility = View.GONE
        }
    }

    /**
     * Chooses the bottom button's icon, background tint and icon filter from two inputs: whether
     * the repository reports the hotspot as enabled, and the app theme. The state is read from the
     * repository, not from the deviceState emission.
     */
    private fun invalidateBottomView() {
        if (VoltermanRepository.getInstance().isHotspotEnabled()) {
            requireView().findViewById<FloatingActionButton>(R.id.bottomIcon)
                .setImageResource(R.drawable.ic_bottom_wifi_on)
        } else {
            requireView().findViewById<FloatingActionButton>(R.id.bottomIcon)
                .setImageResource(R.drawable.ic_bottom_wifi_off)
        }

        when (VoltermanUtils.getAppMode(requireContext())) {
            // In dark mode the background is always the bottom-bar color. The icon is tinted with
            // the accent attribute when the hotspot is on and the page text color when it is off.
            // The info icon also gets the page text color.
            AppTheme.Dark -> {
                requireView().findViewById<FloatingActionButton>(R.id.bottomIcon)
                    .backgroundTintList = ColorStateList.valueOf(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.dark_mode_bottom_bar_color
                    )
                )


                if (VoltermanRepository.getInstance().isHotspotEnabled()) {
                    requireView().findViewById<FloatingActionButton>(R.id.bottomIcon).setColorFilter(
                        AttrUtils.getInstance().getColorFromAttr(
                            R.attr.colorAccent, requireContext()
                        )
                    )
                } else {
                    requireView().findViewById<FloatingActionButton>(R.id.bottomIcon).setColorFilter(
                        AttrUtils.getInstance().getColorFromAttr(
                            R.attr.pageTextColor, requireContext()
                        )
                    )
                }

                requireView().findViewById<AppCompatImageView>(R.id.imageViewInfo).setColorFilter(
                    AttrUtils.getInstance().getColorFromAttr(
                        R.attr.pageTextColor, requireContext()
                    )
                )
            }
            // In light mode the background carries the state, accent when on and dark text color
            // when off. The icon itself is always white.
            AppTheme.Light -> {
                if (VoltermanRepository.getInstance().isHotspotEnabled()) {
                    requireView().findViewById<FloatingActionButton>(R.id.bottomIcon)
                        .backgroundTintList = ColorStateList.valueOf(
                        ContextCompat.getColor(
                            requireContext(),
                            R.color.colorAccentLM
                        )
                    )
                } else {
                    requireView().findViewById<FloatingActionButton>(R.id.bottomIcon)
                        .backgroundTintList = ColorStateList.valueOf(
                        ContextCompat.getColor(
                            requireContext(),
                            R.color.dark_mode_text_color
                        )
                    )
                }
                requireView().findViewById<FloatingActionButton>(R.id.bottomIcon).setColorFilter(
                    ContextCompat.getColor(
                        requireContext(),
                        android.R.color.white
                    )
                )
            }
        }
    }

    /**
     * Three choices: activate, cancel, or open the special tariffs page.
     */
    private fun activateBundle() {
        MaterialDialog(requireContext()).show {
            title(R.string.dialog_title_activate_bundle)
            message(R.string.dialog_content_activate_bundle)
            cornerRadius(2f)
            positiveButton(R.string.dialog_button_activate) {
                // Activation is handed to the view model and the dialog closes immediately,
                // without waiting for a result.
                hotspotViewModel.activateBundle()
                it.dismiss()
            }
            negativeButton(R.string.dialog_button_cancel) {
                it.dismiss()
            }
            neutralButton(R.string.dialog_button_view_tariffs) {
                // Goes through openWebPage, so the same three placeholders are filled here.
                openWebPage("https://my.provider.example/public/tariffs/special?deviceId=%s&token=%s&currency=%s")
                it.dismiss()
            }
        }
    }

    /**
     * url must contain exactly three %s placeholders, for device id, access token and currency
     * name. String.format throws MissingFormatArgumentException if there are more placeholders
     * than arguments. When no device is selected, nothing happens and no navigation occurs.
     */
    private fun openWebPage(url: String) {
        val device = VoltermanUtils.getSelectedDevice(requireContext())
        if (device != null) {
            findNavController().navigate(
                HotspotFragmentDirections.actionHotspotToTariffs(
                    String.format(
                        url,
                        device.id,
                        VoltermanUtils.getAccessToken(requireContext()),
                        getString(VoltermanUtils.getCurrentCurrency(requireContext()).name)
                    )
                )
            )
        }
    }

    private fun openInfoView() {
        // Without a connection, no dialog is shown.
        if (!VoltermanRepository.getInstance().isConnected()) return
        // Because the dialog is not cancelable and auto-dismiss is off, only the Got it button
        // closes it.
        val dialog = MaterialDialog(requireContext()).show {
            customView(R.layout.hotspot_connection_info_custom_view)
            cancelable(false)
            noAutoDismiss()
            cornerRadius(2f)
        }
        // The name and password come from the current hotspotInfo value. If nothing has loaded
        // yet, ?. passes null as the format argument. The formatted text is rendered as HTML.
        dialog.getCustomView()
            .findViewById<AppCompatTextView>(R.id.textView2).text =
                TextUtils.toHtml(
                    getString(
                        R.string.label_hotspot_custom_view_text_2,
                        hotspotViewModel.hotspotInfo.value?.name
                    )
                )
        dialog.getCustomView()
            .findViewById<AppCompatTextView>(R.id.textView3).text =
                TextUtils.toHtml(
                    getString(
                        R.string.label_hotspot_custom_view_text_3,
                        hotspotViewModel.hotspotInfo.value?.password
                    )
                )
        dialog.getCustomView().findViewById<MaterialButton>(R.id.buttonGotIt)
            .setOnClickListener {
                dialog.dismiss()
            }
    }


    private fun changeHotspotName() {
        // The dialog is built only inside runIfConnected's block.
        hotspotViewModel.runIfConnected {
            MaterialDialog(requireContext()).show {
                title(R.string.dialog_title_change_wifi_name)
                cornerRadius(2f)
                customView(R.layout.change_name_custom_view)
                // With auto-dismiss off and cancelable false, the dialog stays open until Cancel
                // is pressed or a save succeeds.
                noAutoDismiss()
                cancelable(false)
                negativeButton(R.string.dialog_button_cancel)
                negativeButton(R.string.button_cancel) {
                    it.dismiss()
                }
                // The name is read from the field at click time. changeHotspotName reports a
                // Boolean to the callback: true closes the dialog, and false puts an error on the
                // field and leaves the dialog open for another try.
                positiveButton(R.string.button_save) { dialog ->
                    val newName =
                        getCustomView().findViewById<AppCompatEditText>(R.id.editTextNewName).text.toString()
                    hotspotViewModel.changeHotspotName(newName) {
                        if (it) {
                            dialog.dismiss()
                        } else {
                            getCustomView().findViewById<AppCompatEditText>(R.id.editTextNewName)
                                .error =
                                    getString(R.string.dialog_content_hotspot_name)
                        }
                    }
                }
                // The custom view's labels, current name and hint are filled in inside the show
                // block after the buttons are set.
                getCustomView().findViewById<TextView>(R.id.textViewFunctionName).text =
                    getString(R.string.label_wifi_name)
                getCustomView().findViewById<TextView>(R.id.textViewName).text =
                    hotspotViewModel.hotspotInfo.value?.name
                getCustomView().findViewById<AppCompatEditText>(R.id.editTextNewName).hint =
                    getString(R.string.new_name_hint)
                // The keyboard's Done action hides the keyboard and clicks the positive button, so
                // Done runs the same save path as tapping Save. Returning true consumes the
                // action, and any other action returns false and gets default handling.
                getCustomView().findViewById<AppCompatEditText>(R.id.editTextNewName)
                    .setOnEditorActionListener { textView, actionId, _ ->
                        when (actionId) {
                            EditorInfo.IME_ACTION_DONE -> {
                                hideKeyboard(textView)
                                getActionButton(WhichButton.POSITIVE).performClick()
                                return@setOnEditorActionListener true
                            }
                            else -> {
                                return@setOnEditorActionListener false
                            }
                        }
                    }
            }
        }
    }

    private fun changeHotspotPassword() {
        // The dialog is built only inside runIfConnected's block, with auto-dismiss off, so it
        // stays open until Cancel or a successful change.
        hotspotViewModel.runIfConnected {
            MaterialDialog(requireContext()).show {
                title(R.string.button_change_hotspot_password)
                noAutoDismiss()
                cancelable(false)
                cornerRadius(2f)
                customView(R.layout.change_password_custom_view)
                negativeButton(R.string.dialog_button_cancel)
                negativeButton {
                    it.dismiss()
                }
                // All three field errors are cleared first, so a message from the previous attempt
                // does not linger next to a field that is now valid.
                positiveButton { dialog ->
                    getCustomView().findViewById<AppCompatEditText>(R.id.editTextNewPassword)
                        .error =
                            null
                    getCustomView().findViewById<AppCompatEditText>(R.id.editTextRepeatPassword)
                        .error =
                            null
                    getCustomView().findViewById<AppCompatEditText>(R.id.editTextCurrentPassword)
                        .error = null
                    val currentPassword =
                        getCustomView().findViewById<AppCompatEditText>(R.id.editTextCurrentPassword)
                    val newPassword =
                        getCustomView().findViewById<AppCompatEditText>(R.id.editTextNewPassword)
                    val repeatPassword =
                        getCustomView().findViewById<AppCompatEditText>(R.id.editTextRepeatPassword)
                    // changePassword returns its result synchronously from the three entered
                    // strings. Each failure sets an error on one field and moves focus there. Only
                    // Success closes the dialog.
                    when (hotspotViewModel.changePassword(
                        currentPassword.text.toString(),
                        newPassword.text.toString(),
                        repeatPassword.text.toString()
                    )) {
                        SavePasswordError.CurrentPasswordRequired -> {
                            getCustomView()
                                .findViewById<AppCompatEditText>(R.id.editTextCurrentPassword).error =
                                getString(R.string.error_current_password_is_required)
                            getCustomView().findViewById<AppCompatEditText>(R.id.editTextCurrentPassword).requestFocus()
                        }
                        SavePasswordError.PasswordRequired -> {
                            getCustomView().findViewById<AppCompatEditText>(R.id.editTextNewPassword).error =
                                    getString(R.string.error_new_password_is_required)
                            getCustomView().findViewById<AppCompatEditText>(R.id.editTextNewPassword).requestFocus()
                        }
                        SavePasswordError.RepeatPasswordRequired -> {
                            getCustomView().findViewById<AppCompatEditText>(R.id.editTextRepeatPassword).error =
                                    getString(R.string.error_repeat_password_is_required)
                            getCustomView().findViewById<AppCompatEditText>(R.id.editTextRepeatPassword).requestFocus()
                        }
                        // Clears the errors on the new and repeat fields, then marks the current
                        // password field and focuses it.
                        SavePasswordError.WrongCurrentPassword -> {
                            getCustomView().findViewById<AppCompatEditText>(R.id.editTextNewPassword).error =
                                null
                            getCustomView().findViewById<AppCompatEditText>(R.id.editTextRepeatPassword).error =
                                null
                            getCustomView().findViewById<AppCompatEditText>(R.id.editTextCurrentPassword).error =
                                getString(R.string.wrong_current_password)
                            getCustomView().findViewById<AppCompatEditText>(R.id.editTextCurrentPassword).requestFocus()
                        }
                        // A mismatch is shown on the new password field, not on the repeat field.
                        SavePasswordError.PasswordNotMatch -> {
                            getCustomView().findViewById<AppCompatEditText>(R.id.editTextNewPassword).error =
                                    getString(R.string.password_must_be_equal)
                            getCustomView().findViewById<AppCompatEditText>(R.id.editTextNewPassword).requestFocus()
                        }
                        // Too-short and too-long passwords share one message.
                        SavePasswordError.PasswordSmall, SavePasswordError.PasswordBig -> {
                            getCustomView().findViewById<AppCompatEditText>(R.id.editTextNewPassword).error =
                                    getString(R.string.password_dont_mutch)
                            getCustomView().findViewById<AppCompatEditText>(R.id.editTextNewPassword).requestFocus()
                        }
                        SavePasswordError.Success -> {
                            dialog.dismiss()
                        }
                        else -> {}
                    }
                }
                getCustomView().findViewById<AppCompatEditText>(R.id.editTextCurrentPassword).hint =
                    getString(R.string.current_password_hint)
                getCustomView().findViewById<AppCompatEditText>(R.id.editTextNewPassword).hint =
                    getString(R.string.new_password_hint)
                getCustomView().findViewById<AppCompatEditText>(R.id.editTextRepeatPassword).hint =
                    getString(R.string.repeat_password_hint)
                // Done is handled only on the repeat field, the last of the three inputs.
                getCustomView().findViewById<AppCompatEditText>(R.id.editTextRepeatPassword)
                    .setOnEditorActionListener { textView, actionId, _ ->
                        when (actionId) {
                            EditorInfo.IME_ACTION_DONE -> {
                                hideKeyboard(textView)
                                getActionButton(WhichButton.POSITIVE).performClick()
                                return@setOnEditorActionListener true
                            }
                            else -> {
                                return@setOnEditorActionListener false
                            }
                        }
                    }
            }
        }
    }

    private fun showHints() {
        // Returns at once if an overlay is already up. view? makes the call a no-op when the
        // fragment has no view.
        if (HelpWrapper.isShowing()) return
        // The work is deferred to the next pre-draw so the bottom button has its size and
        // on-screen position when the arrow is placed.
        view?.doOnPreDraw {
            val radius =
                    requireActivity().resources.getDimensionPixelSize(R.dimen.bottom_wiFi_hotspot_button_radius)
                        .toFloat()
            // Passing a new FrameLayout as root attaches the inflated layout to it, and inflate
            // returns that FrameLayout. Children are still found through findViewById on it.
            val hotspotHintView = LayoutInflater.from(requireContext()).inflate(
                    R.layout.wifi_hotspot_hint_view, FrameLayout(requireContext())
            )
            // The bottom button is the highlighted target, with the radius read from a dimension
            // resource and converted to float.
            HelpWrapper.addTarget(requireView().findViewById<FloatingActionButton>(R.id.bottomIcon), radius, hotspotHintView)
            calculatePosition(
                    requireView().findViewById<FloatingActionButton>(R.id.bottomIcon),
                    hotspotHintView.findViewById<AppCompatImageView>(R.id.arrowWiFiHotspot)
            )
            // Continue and Skip do the same thing: close the overlay and record the WiFiHotspot
            // hint state.
            hotspotHintView.findViewById<MaterialButton>(R.id.wifiHotspotContinueButton)
                .setOnClickListener {
                    HelpWrapper.finish()
                    HelpWrapper.setHintState(requireContext(), HintType.WiFiHotspot)
                }
            hotspotHintView.findViewById<MaterialButton>(R.id.wifiHotspotSkipButton).setOnClickListener {
                HelpWrapper.finish()
                HelpWrapper.setHintState(requireContext(), HintType.WiFiHotspot)
            }

            // Shown last, after the target, the arrow position and both buttons are set.
            HelpWrapper.showHelp(requireActivity())
        }
    }

    // Places the hint arrow next to the anchor's position on screen.
    fun calculatePosition(anchor: View, arrow: View) {
        val location = IntArray(2)
        anchor.getLocationOnScreen(location)
        // For example, an anchor at x=900 with width 56 gives 900 - 84 = 816. At y=1600 with
        // height 56 it gives 1600 - 28 = 1572. Both values are truncated to Int.
        val marginLeft = (location[0] - anchor.width * 1.5).toInt()
        val marginTop = (location[1] - anchor.height / 2f).toInt()
        // The cast throws ClassCastException unless the arrow's parent is a ConstraintLayout. The
        // existing right and bottom margins are kept.
        val layoutParams =
                arrow.layoutParams as ConstraintLayout.LayoutParams
        layoutParams.setMargins(
            marginLeft,
            marginTop,
            layoutParams.rightMargin,
            layoutParams.bottomMargin
        )

        // Assigning the params back through setLayoutParams requests a new layout, so the new
        // margins take effect.
        arrow.layoutParams = layoutParams
    }

    //endregion
}
