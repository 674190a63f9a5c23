/*
 * Backs the settings screen. It builds the settings rows from stored preferences and from the
 * dashboard's device and firmware state, then publishes them through settingsItemsLiveData. It
 * fills the pick-one dialogs for distance unit, theme and currency through dataType; when a theme
 * or currency index comes back, it is saved and the rows are rebuilt. It also checks and submits
 * password changes: field errors go to errorMessage, and results go to the inherited toast and
 * dialog streams. dashboardViewModel must be set before onStart, updateSettings, saveAppMode or
 * saveCurrency, because each of them builds the rows.
 */
package com.galtario.volterman2.viewmodel.main

import android.app.Application

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.MutableLiveData

import com.galtario.volterman2.R
import com.galtario.volterman2.VoltermanRepository
import com.galtario.volterman2.adapters.SettingsAdapter
import com.galtario.volterman2.dashboard.DashboardViewModel
import com.galtario.volterman2.model.AlertDialogModel
import com.galtario.volterman2.model.BluetoothOffDialogModel
import com.galtario.volterman2.model.DistanceFeet
import com.galtario.volterman2.model.DistanceInch
import com.galtario.volterman2.model.DistanceMeter
import com.galtario.volterman2.model.Euro
import com.galtario.volterman2.model.NoInternetDialogModel
import com.galtario.volterman2.model.PasswordChangeModel
import com.galtario.volterman2.model.Pound
import com.galtario.volterman2.model.ToastMessageModel
import com.galtario.volterman2.model.USDollar
import com.galtario.volterman2.model.getCurrencies
import com.galtario.volterman2.services.VoltermanPrivateService
import com.galtario.volterman2.utils.AppTheme
import com.galtario.volterman2.utils.DialogType
import com.galtario.volterman2.utils.NoInternetException
import com.galtario.volterman2.utils.VoltermanException
import com.galtario.volterman2.utils.VoltermanUtils
import com.galtario.volterman2.viewmodel.LoadableViewModel

class SettingsViewModel(application: Application) : LoadableViewModel(application) {

    /**
     * Each post replaces the whole row list. postValue can be called from any thread, but if
     * several values are posted before the main thread runs, only the last one is delivered.
     */
    val settingsItemsLiveData by lazy { MutableLiveData<List<SettingsAdapter.SettingsType>>() }
    /**
     * Carries the option labels, the current selection id and the dialog kind for the pick-one
     * dialogs filled by the load methods below.
     */
    val dataType by lazy { MutableLiveData<DataType>() }
    val errorMessage by lazy { MutableLiveData<EmptyFieldError>() }
    /**
     * Read inside getSettingsItems, so it must be set first; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var dashboardViewModel: DashboardViewModel

    override fun setLifecycle(lifecycle: Lifecycle) {
        mLifecycle = lifecycle
    }

    fun onStart() {
        updateSettings()
    }

    fun updateSettings() {
        settingsItemsLiveData.postValue(getSettingsItems())
    }

    /**
     * Checks the fields in a fixed order (current, new, repeat) and posts only the first empty
     * one. For example, current "a" with new and repeat both "" gives only the NewPassword error.
     * The callback runs only when all three fields are non-empty, and a string of spaces counts as
     * non-empty.
     */
    fun checkFields(
        currentPassword: String,
        newPassword: String,
        repeatPassword: String,
        callback: () -> Unit
    ) {
        if (currentPassword.isEmpty()) {
            errorMessage.postValue(
                EmptyFieldError(
                    FieldType.CurrentPassword,
                    getString(R.string.error_current_password_is_required)
                )
            )
        } else if (newPassword.isEmpty()) {
            errorMessage.postValue(
                EmptyFieldError(
                    FieldType.NewPassword,
                    getString(R.string.error_new_password_is_required)
                )
            )
        } else if (repeatPassword.isEmpty()) {
            errorMessage.postValue(
                EmptyFieldError(
                    FieldType.RepeatPassword,
                    getString(R.string.error_repeat_password_is_required)
                )
            )
        } else {
            callback()
        }
    }

    /**
     * Exact, case-sensitive string equality.
     */
    fun compareNewPassword(newPassword: String, repeatPassword: String): Boolean {
        return newPassword == repeatPassword
    }

    /**
     * On success the callback gets the literal "ok". On a VoltermanException it gets the localized
     * text for the exception's messageId. The subscription is added to compositeDisposable
     * together with the view model's other subscriptions.
     */
    fun changePassword(
        currentPassword: String,
        newPassword: String,
        callback: (String) -> Unit
    ) {
        compositeDisposable.add(
            VoltermanPrivateService(getApplication())
                .changePassword(
                    PasswordChangeModel(
                        currentPassword,
                        newPassword
                    )
                )
                .subscribe({
                    callback("ok")
                }, { t ->
                    when (t) {
                        is NoInternetException -> {
                            simpleDialogMessage.postValue(NoInternetDialogModel())
                        }
                        is VoltermanException -> {
                            // Only a VoltermanException reaches the callback. A
                            // NoInternetException gets the no-internet dialog instead, and any
                            // other error produces no callback at all.
                            callback(getString(t.messageId))
                        }
                    }
                })
        )
    }

    /**
     * Checks the three fields, then asks the server to change the password: field errors go to
     * errorMessage, fieldsValid runs once the fields pass, and the server's answer goes to a toast
     * (success) or an error dialog.
     */
    fun changeAppPassword(
        currentPassword: String,
        newPassword: String,
        repeatPassword: String,
        fieldsValid: () -> Unit
    ) {
        // The mismatch check runs only inside the checkFields callback, so an empty-field error
        // always wins over a mismatch. For example, with an empty current password and differing
        // new passwords, only the CurrentPassword error is shown.
        checkFields(currentPassword, newPassword, repeatPassword) {
            if (!compareNewPassword(newPassword, repeatPassword)) {
                // The mismatch error is attached to the RepeatPassword field and reuses
                // EmptyFieldError.
                errorMessage.postValue(
                    EmptyFieldError(
                        FieldType.RepeatPassword,
                        getString(R.string.error_auth_password_must_be_equal)
                    )
                )
            } else {
                // Runs before the request is sent, so it fires even if the server later rejects
                // the change.
                fieldsValid()
                changePassword(currentPassword, newPassword) { result ->
                    if (result == "ok") {
                        toastMessage.postValue(ToastMessageModel(R.string.password_changed))
                    } else {
                        simpleDialogMessage.postValue(
                            AlertDialogModel(
                                title = R.string.dialog_title_error,
                                button = R.string.dialog_button_ok,
                                show = true,
                                messageString = result
                            )
                        )
                    }
                }
            }
        }
    }

    /**
     * Runs the callback only while the repository reports a connection. Otherwise it shows the
     * Bluetooth-off dialog with the firmware-update title and text.
     */
    fun openFirmwareUpdate(callback: () -> Unit) {
        if (VoltermanRepository.getInstance().isConnected()) {
            callback()
        } else {
            simpleDialogMessage.postValue(
                BluetoothOffDialogModel(
                    R.string.dialog_title_firmware_update,
                    R.string.dialog_content_bluetooth_off_firmare_update
                )
            )
        }
    }

    /**
     * Returns the rows in a fixed order, from header to log out. Every row gets the current theme
     * name so it can style itself, and the Mode row also shows that name as its right-hand text.
     */
    private fun getSettingsItems(): List<SettingsAdapter.SettingsType> {
        val currency = VoltermanUtils.getCurrentCurrency(getApplication())
        val appMode = VoltermanUtils.getAppMode(getApplication()).name
        // Falls back to false when the dashboard has not published a firmware-upgrade value yet.
        val hasFirmwareUpdate = dashboardViewModel.hasFirmwareUpgrade.value ?: false
        // Counts the first element of the devices pair for the Manage Devices label. For example,
        // three entries give "3", and no value yet gives "0".
        val deviceCount = dashboardViewModel.devices.value?.first?.count() ?: 0
        return listOf(
            SettingsAdapter.Header(
                SettingsAdapter.ItemId.Header,
                R.string.settings_item_settings,
                R.drawable.ic_back,
                appMode
            ),
            SettingsAdapter.WithoutRightText(
                SettingsAdapter.ItemId.HistoryLog,
                R.string.settings_item_history,
                R.drawable.ic_settings_history,
                appMode
            ),
            SettingsAdapter.WithRightText(
                SettingsAdapter.ItemId.ManageDevices,
                R.string.settings_item_manage_devices,
                R.drawable.ic_settings_manage_device,
                appMode,
                deviceCount.toString()
            ),
            SettingsAdapter.WithRightText(
                SettingsAdapter.ItemId.Currency,
                R.string.settings_item_currency,
                R.drawable.ic_settings_currency,
                appMode,
                getString(currency.name)
            ),
            SettingsAdapter.WithoutRightText(
                SettingsAdapter.ItemId.ChangeAppPassword,
                R.string.settings_item_change_password,
                R.drawable.ic_settings_change_password,
                appMode
            ),
            SettingsAdapter.WithoutRightText(
                SettingsAdapter.ItemId.Notifications,
                R.string.settings_item_notifications,
                R.drawable.ic_settings_notifications,
                appMode
            ),
            SettingsAdapter.WithoutRightText(
                SettingsAdapter.ItemId.FirmwareUpdate,
                R.string.settings_item_firmware_update,
                R.drawable.ic_settings_software_update,
                appMode,
                hasFirmwareUpdate
            ),
            // The switch can be turned on only once a PIN is set.
            SettingsAdapter.WithToggle(
                SettingsAdapter.ItemId.Security,
                R.string.settings_item_security,
                R.drawable.ic_settings_security,
                appMode,
                VoltermanUtils.getSecurityModeSwitchState(getApplication()),
                VoltermanUtils.getSecurityModePinCode(getApplication())!!.isNotEmpty()
            ),
            SettingsAdapter.WithoutRightText(
                SettingsAdapter.ItemId.FAQ,
                R.string.settings_item_faq,
                R.drawable.ic_settings_faq,
                appMode
            ),
            SettingsAdapter.WithRightText(
                SettingsAdapter.ItemId.Mode,
                R.string.settings_item_mode,
                R.drawable.ic_settings_app_mode,
                appMode,
                appMode

            ),
            SettingsAdapter.WithoutRightText(
                SettingsAdapter.ItemId.PrivacyPolicy,
                R.string.settings_item_privacy_policy,
                R.drawable.ic_privacy_policy,
                appMode
            ),
            SettingsAdapter.WithoutRightText(
                SettingsAdapter.ItemId.ContactUs,
                R.string.settings_item_contact_us,
                R.drawable.ic_settings_contact_us,
                appMode
            ),
            SettingsAdapter.WithoutRightText(
                SettingsAdapter.ItemId.LogOut,
                R.string.settings_item_logout,
                R.drawable.ic_settings_log_out,
                appMode
            )
        )
    }

    /**
     * Lists feet, meter and inch in that order and passes the stored unit's id as the selection
     * id. No save method for this dialog exists in this class.
     */
    fun loaDistanceMeasurement() {
        val currentDistance = VoltermanUtils.getCurrentDistanceMeasurement(getApplication())
        val items = listOf(
            getString(DistanceFeet().name),
            getString(DistanceMeter().name),
            getString(DistanceInch().name)
        )
        dataType.postValue(DataType(items, currentDistance.id, DialogType.DistanceMeasurement))
    }

    /**
     * Lists the Light and Dark enum names and passes the stored mode's ordinal as the selection
     * id.
     */
    fun loadAppMode() {
        val currentAppMode = VoltermanUtils.getAppMode(getApplication())
        val items = listOf(
            AppTheme.Light.name,
            AppTheme.Dark.name
        )
        dataType.postValue(DataType(items, currentAppMode.ordinal, DialogType.AppMode))
    }

    fun saveAppMode(index: Int) {
        // Index 0 maps to Light; every other index, including negative or out-of-range values,
        // maps to Dark.
        val appMode = if (index == 0) AppTheme.Light else AppTheme.Dark
        VoltermanUtils.setAppMode(appMode, getApplication())
        // Pushes the new theme into the repository's theme stream for its subscribers. The rows
        // are then rebuilt because each row carries the theme name.
        VoltermanRepository.getInstance().theme.onNext(appMode)
        settingsItemsLiveData.postValue(getSettingsItems())
    }

    /**
     * Lists dollar, euro and pound labels and passes the stored currency's id as the selection id.
     */
    fun loadCurrency() {
        val currency = VoltermanUtils.getCurrentCurrency(getApplication())
        val items = listOf(
            getString(USDollar().name),
            getString(Euro().name),
            getString(Pound().name)
        )
        dataType.postValue(DataType(items, currency.id, DialogType.Currency))
    }

    fun saveCurrency(index: Int) {
        // The index goes straight into getCurrencies(), so an index outside that list throws
        // IndexOutOfBoundsException.
        val currency = getCurrencies()[index]
        VoltermanUtils.setCurrentCurrency(currency, getApplication())
        // Rebuilds the rows so the Currency row shows the newly saved name.
        settingsItemsLiveData.postValue(getSettingsItems())
    }

    /**
     * The selection id comes from the stored value: a currency or unit id, or the theme's ordinal.
     */
    data class DataType(val items: List<String>, val id: Int, val dialogType: DialogType)

    /**
     * Also carries the password-mismatch message, not only empty-field errors.
     */
    data class EmptyFieldError(val type: FieldType, val errorMessage: String)

    enum class FieldType {
        CurrentPassword, NewPassword, RepeatPassword
    }


}
