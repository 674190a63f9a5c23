/*
 * Shows the settings screen as a vertical list whose rows come from a settings view model, and
 * routes each tap through settingsListCallback to dashboard navigation, another activity or a
 * MaterialDialog built here. The fragment owns its SettingsViewModel but shares the
 * DashboardViewModel with its activity, and hands that shared model to the settings model in
 * onCreate before any view exists. subscribeUI wires the observers: new items rebuild the adapter,
 * dataType opens the mode or currency picker, and changes in the dashboard's devices or firmware
 * upgrade flag ask the settings model to rebuild its items. Choices made in the dialogs go back to
 * the view model, and logging out or changing the app mode finishes the activity and starts
 * another screen.
 */
package com.galtario.volterman2.view.main

import android.os.Bundle
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.widget.AppCompatEditText
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.afollestad.materialdialogs.list.checkItem
import com.afollestad.materialdialogs.list.getListAdapter
import com.afollestad.materialdialogs.list.listItemsSingleChoice
import com.galtario.volterman2.R
import com.galtario.volterman2.adapters.SettingsAdapter
import com.galtario.volterman2.dashboard.DashboardViewModel
import com.galtario.volterman2.utils.AttrUtils
import com.galtario.volterman2.utils.DialogType
import com.galtario.volterman2.utils.VoltermanUtils
import com.galtario.volterman2.view.AuthenticationActivity
import com.galtario.volterman2.view.BaseFragment
import com.galtario.volterman2.view.ManageDeviceActivity
import com.galtario.volterman2.view.ManageDeviceFrom
import com.galtario.volterman2.view.SplashActivity
import com.galtario.volterman2.viewmodel.main.SettingsViewModel

class SettingsFragment : BaseFragment() {

    /**
     * Currency and Mode go through the view model, which answers by emitting dataType; the dialog
     * then opens from the observer in subscribeUI. The settings pages open through the dashboard's
     * navigation. The header does nothing.
     */
    private val settingsListCallback: (SettingsAdapter.SettingsType) -> Unit = { type ->
        when (type.itemId) {
            // Three pages open straight away, while FirmwareUpdate below hands the same navigation
            // to the view model as a lambda, so the view model decides whether and when it runs.
            SettingsAdapter.ItemId.HistoryLog, SettingsAdapter.ItemId.ContactUs,
            SettingsAdapter.ItemId.Security -> {
                dashboardViewModel.openSettingsPage(type.itemId)
            }
            SettingsAdapter.ItemId.FirmwareUpdate -> {
                settingsViewModel.openFirmwareUpdate { dashboardViewModel.openSettingsPage(type.itemId) }
            }
            SettingsAdapter.ItemId.ManageDevices -> {
                // ManageDeviceFrom.Settings is passed as the origin of the new activity.
                startActivity(ManageDeviceActivity.newIntent(requireContext(), ManageDeviceFrom.Settings))
            }
            SettingsAdapter.ItemId.Notifications -> {
                VoltermanUtils.openAppNotificationSettings(requireActivity())
            }
            SettingsAdapter.ItemId.LogOut -> {
                // Logout asks for confirmation first; the actual logout runs only from that
                // dialog's Yes button.
                openLogoutDialog()
            }
            SettingsAdapter.ItemId.PrivacyPolicy -> {
                loadPrivacyPolicy()
            }
            SettingsAdapter.ItemId.FAQ -> {
                loadFAQ()
            }
            SettingsAdapter.ItemId.Currency -> {
                settingsViewModel.loadCurrency()
            }
            SettingsAdapter.ItemId.Mode -> {
                settingsViewModel.loadAppMode()
            }
            SettingsAdapter.ItemId.ChangeAppPassword -> {
                openAppPasswordChangeDialog()
            }
            else -> {

            }
        }
    }

    /**
     * The raw text of all three fields goes to the view model as typed. The dialog is closed only
     * once the fields pass its checks, so field errors show in it.
     */
    private val passwordSaveCallback =
        { dialog: MaterialDialog ->
            val currentPassword =
                dialog.findViewById<AppCompatEditText>(R.id.editTextCurrentPassword).text.toString()
            val newPassword =
                dialog.findViewById<AppCompatEditText>(R.id.editTextNewPassword).text.toString()
            val repeatPassword =
                dialog.findViewById<AppCompatEditText>(R.id.editTextRepeatPassword).text.toString()

            settingsViewModel.changeAppPassword(currentPassword, newPassword, repeatPassword) { dialog.dismiss() }
        }

    /**
     * The Cancel button of the password dialog needs this because that dialog sets noAutoDismiss,
     * so no button closes it on its own.
     */
    private val dismissCallback = { dialog: MaterialDialog ->
        dialog.dismiss()
    }

    /**
     * The Close buttons of the privacy and FAQ dialogs only dismiss; the WebView inside is not
     * touched here.
     */
    private val closePrivacyCallback =
        { dialog: MaterialDialog ->
            dialog.dismiss()
        }

    private val closeFaqCallback = { dialog: MaterialDialog ->
        dialog.dismiss()
    }

    /**
     * Builds a WebViewClient bound to one dialog's custom view; when a page finishes loading, it
     * looks up the privacy WebView again from that dialog view, not from the view argument, and
     * calls onPause on it.
     */
    private val privacyPolicyClient = { dialog: View ->
        object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                dialog.findViewById<WebView>(R.id.privacyWebView).onPause()
            }
        }
    }

    /**
     * Works like privacyPolicyClient, but for the FAQ WebView of the dialog view it is given.
     */
    private val faqClient = { dialog: View ->
        object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                dialog.findViewById<WebView>(R.id.FAQWebView).onPause()
            }
        }
    }

    /**
     * Set in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var settingsViewModel: SettingsViewModel
    /**
     * Scoped to the activity, so other fragments of the same activity get this same instance from
     * ViewModelProvider.
     */
    private lateinit var dashboardViewModel: DashboardViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to this fragment, so it survives configuration changes but not the fragment's
        // removal.
        this.settingsViewModel =
            ViewModelProvider(this).get(SettingsViewModel::class.java)

        dashboardViewModel =
            ViewModelProvider(requireActivity()).get(DashboardViewModel::class.java)
        // The shared dashboard model is set on the settings model before onCreateView, subscribeUI
        // or onStart can call into it.
        settingsViewModel.also {
            it.dashboardViewModel = dashboardViewModel
        }
        // viewModel is the BaseFragment property, and this fragment gives it the settings model.
        viewModel = settingsViewModel
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val root = inflater.inflate(R.layout.fragment_settings, container, false)
        // The observers use viewLifecycleOwner, so they are dropped when the view is destroyed and
        // registered again when it is recreated.
        subscribeUI(root)

        return root
    }

    private fun subscribeUI(root: View) {
        // No adapter is set here; initSettingsList attaches a new one each time items arrive.
        val list = root.findViewById<RecyclerView>(R.id.recyclerViewSettings)
        list.layoutManager =
            LinearLayoutManager(requireActivity(), RecyclerView.VERTICAL, false)

        settingsViewModel.settingsItemsLiveData.observe(viewLifecycleOwner) {
            initSettingsList(it)
        }

        // Each emission carries the dialog kind, the item labels and the index of the current
        // choice, which becomes the preselected row; other dialog kinds are ignored.
        settingsViewModel.dataType.observe(viewLifecycleOwner) { data ->
            when (data.dialogType) {
                DialogType.AppMode -> openAppModeDialog(data.items, data.id)
                DialogType.Currency -> openCurrencyDialog(data.items, data.id)
                else -> {
                }
            }
        }

        // Both dashboard streams trigger the same rebuild, and the emitted value itself is never
        // read.
        dashboardViewModel.devices.observe(viewLifecycleOwner) {
            settingsViewModel.also {
                it.updateSettings()
            }
        }
        dashboardViewModel.hasFirmwareUpgrade.observe(viewLifecycleOwner) {
            settingsViewModel.also {
                it.updateSettings()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, including a return from another activity such as
        // ManageDeviceActivity or the notification settings.
        settingsViewModel.also {
            it.onStart()
        }
    }

    private fun initSettingsList(settingsItems: List<SettingsAdapter.SettingsType>) {
        // Each emission replaces the old adapter instead of updating it. The second lambda stores
        // its first argument as the security mode switch state and ignores its second argument.
        requireView().findViewById<RecyclerView>(R.id.recyclerViewSettings).adapter =
            SettingsAdapter(settingsItems, requireActivity(), settingsListCallback) { it, _ ->
                VoltermanUtils.setSecurityModeSwitchState(requireContext(), it)
            }

        // The background is read from the theme attribute pageBackground, so it follows whichever
        // theme is active.
        requireView().findViewById<RecyclerView>(R.id.recyclerViewSettings)
            .setBackgroundColor(
                AttrUtils.getInstance().getColorFromAttr(
                    R.attr.pageBackground,
                    requireContext()
                )
            )
    }

    /**
     * element is the index of the current mode, and selection tracks the row picked so far; OK
     * compares the two.
     */
    private fun openAppModeDialog(items: List<String>, element: Int) {
        var selection = element
        MaterialDialog(requireContext()).show {
            title(R.string.dialog_title_mode)
            cornerRadius(2f)
            // waitForPositiveButton is false, so this callback fires on each tap, records the
            // index and redraws the list so the check mark moves. For example, if the dialog opens
            // on 0, tapping 2 then OK saves 2, while tapping 2 then 0 then OK saves nothing.
            listItemsSingleChoice(
                items = items,
                initialSelection = element,
                waitForPositiveButton = false
            ) { dialog, index, text ->
                selection = index
                dialog.checkItem(index)
                dialog.getListAdapter()?.notifyDataSetChanged();
            }
            positiveButton(R.string.dialog_button_ok) { dialog ->
                dialog.dismiss()
                //save app mode only when the value has been changed
                if (selection != element) {
                    settingsViewModel.saveAppMode(selection)
                    // After the save, the current activity is finished and the app is entered
                    // again through SplashActivity on top.
                    requireActivity().finish()
                    startActivity(
                        SplashActivity.newIntentOnTop(requireContext())
                    )
                }
            }
            negativeButton(R.string.dialog_button_cancel)
        }
    }

    /**
     * This is the same picker as openAppModeDialog with two differences: OK saves even when the
     * choice is unchanged, and nothing restarts. The dialog closes through the library's default
     * auto dismiss.
     */
    private fun openCurrencyDialog(items: List<String>, element: Int) {
        var selection = element
        MaterialDialog(requireContext()).show {
            title(R.string.dialog_title_currency)
            cornerRadius(2f)
            listItemsSingleChoice(
                items = items,
                initialSelection = element,
                waitForPositiveButton = false
            ) { dialog, index, text ->
                selection = index
                dialog.checkItem(index)
                dialog.getListAdapter()?.notifyDataSetChanged();
            }
            positiveButton(R.string.dialog_button_ok) { dialog ->
                settingsViewModel.saveCurrency(selection)
            }
            negativeButton(R.string.dialog_button_cancel)
        }
    }

    internal fun openAppPasswordChangeDialog() {
        // noAutoDismiss keeps the dialog open after Save, so passwordSaveCallback can leave it up
        // while field errors show. cancelable(false) blocks the back press and outside taps, which
        // leaves Cancel or a passing save as the only ways out.
        val dialog = MaterialDialog(requireContext()).show {
            noAutoDismiss()
            cancelable(false)
            customView(R.layout.change_password_custom_view)
            title(R.string.dialog_title_change_password)
            cornerRadius(2f)
            negativeButton(R.string.dialog_button_cancel, click = dismissCallback)
            positiveButton(R.string.dialog_button_save, click = passwordSaveCallback)
        }
        val customView = dialog.getCustomView()
        customView.findViewById<AppCompatEditText>(R.id.editTextCurrentPassword)
            .setHint(R.string.current_password_hint)
        customView.findViewById<AppCompatEditText>(R.id.editTextNewPassword)
            .setHint(R.string.new_password_hint)
        customView.findViewById<AppCompatEditText>(R.id.editTextRepeatPassword)
            .setHint(R.string.repeat_password_hint)

        // Each field is capped at 25 characters, and longer typed or pasted input is cut.
        customView.findViewById<AppCompatEditText>(R.id.editTextCurrentPassword).filters =
            arrayOf(InputFilter.LengthFilter(25))
        customView.findViewById<AppCompatEditText>(R.id.editTextNewPassword).filters =
            arrayOf(InputFilter.LengthFilter(25))
        customView.findViewById<AppCompatEditText>(R.id.editTextRepeatPassword).filters =
            arrayOf(InputFilter.LengthFilter(25))

        // This observer is tied to the fragment's view lifecycle, not to the dialog, and a null
        // value is skipped. The observer of an earlier dialog is removed first, or it would take
        // the error meant for this one.
        settingsViewModel.errorMessage.removeObservers(viewLifecycleOwner)
        settingsViewModel.errorMessage.observe(viewLifecycleOwner) { err ->
            err?.also {
                // The field type picks which EditText shows the error; any other type shows
                // nothing.
                when (it.type) {
                    SettingsViewModel.FieldType.CurrentPassword -> {
                        customView.findViewById<AppCompatEditText>(R.id.editTextCurrentPassword).setError(
                            it.errorMessage
                        )
                    }
                    SettingsViewModel.FieldType.NewPassword -> {
                        customView.findViewById<AppCompatEditText>(R.id.editTextNewPassword).setError(
                            it.errorMessage
                        )
                    }
                    SettingsViewModel.FieldType.RepeatPassword -> {
                        customView.findViewById<AppCompatEditText>(R.id.editTextRepeatPassword).setError(
                            it.errorMessage
                        )
                    }
                    else -> {
                    }
                }
                // Clearing the value after it is shown stops LiveData from replaying the same
                // error to the next observer, such as the one a later dialog registers.
                settingsViewModel.errorMessage.value = null
            }
        }
    }

    private fun openLogoutDialog() {
        MaterialDialog(requireContext()).show {
            title(R.string.dialog_title_log_out)
            message(R.string.dialog_content_logout)
            cornerRadius(2f)
            negativeButton(R.string.dialog_button_no)
            positiveButton(R.string.dialog_button_yes) {
                // The new screen starts only inside the callback that logout is given, so whether
                // and when it opens is up to DashboardViewModel. newIntentOnTop plus finish leave
                // the authentication screen showing.
                dashboardViewModel.logout {
                    startActivity(AuthenticationActivity.newIntentOnTop(requireContext()))
                    requireActivity().finish()
                }
            }
        }
    }

    /**
     * Loads a page bundled in the app's assets into the dialog's WebView with JavaScript enabled,
     * and attaches a client built from this dialog's own view.
     */
    internal fun loadPrivacyPolicy() {
        val dialog = MaterialDialog(requireContext()).show {
            cornerRadius(2f)
            customView(R.layout.privacy_policy_view)
            negativeButton(R.string.dialog_button_close, click = closePrivacyCallback)
        }
        val customView = dialog.getCustomView()
        customView.findViewById<WebView>(R.id.privacyWebView).settings.javaScriptEnabled = true
        customView.findViewById<WebView>(R.id.privacyWebView)
            .loadUrl("file:///android_asset/privacy.html")
        customView.findViewById<WebView>(R.id.privacyWebView).webViewClient =
            privacyPolicyClient.invoke(customView)
    }

    /**
     * Works like loadPrivacyPolicy, but the page is remote, so it shows content only with network
     * access.
     */
    internal fun loadFAQ() {
        val dialog = MaterialDialog(requireContext()).show {
            cornerRadius(2f)
            customView(R.layout.faq_custom_view)
            negativeButton(R.string.dialog_button_close, click = closeFaqCallback)
        }
        val customView = dialog.getCustomView()
        customView.findViewById<WebView>(R.id.FAQWebView).settings.javaScriptEnabled = true
        customView.findViewById<WebView>(R.id.FAQWebView)
            .loadUrl("https://vendor.example/faq/?mobile=1")
        customView.findViewById<WebView>(R.id.FAQWebView).webViewClient =
            faqClient.invoke(customView)
    }
}
