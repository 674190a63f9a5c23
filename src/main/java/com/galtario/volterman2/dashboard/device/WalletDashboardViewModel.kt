/*
 * Backs the wallet device dashboard by copying the repository's streams into LiveData and sending
 * user actions to a bound VoltermanService. onStart binds the service and subscribes to the
 * streams, and onStop unbinds and drops those subscriptions, so the two calls must come in pairs.
 * Most actions first check the repository's connection and airplane-mode state; when an action is
 * blocked, they post a dialog model to simpleDialogMessage instead of acting. The optional
 * dashboardViewModel receives loading signals, page changes and the firmware-upgrade result.
 * Device-state updates trigger a firmware check against VoltermanPrivateService at most once per
 * instance.
 */
package com.galtario.volterman2.dashboard.device

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.galtario.volterman2.R
import com.galtario.volterman2.VoltermanRepository
import com.galtario.volterman2.VoltermanService
import com.galtario.volterman2.dashboard.DashboardPage
import com.galtario.volterman2.dashboard.DashboardViewModel
import com.galtario.volterman2.model.AlarmModeInSimpleModelDialogModel
import com.galtario.volterman2.model.BatteryInfoModel
import com.galtario.volterman2.model.BluetoothAlarmInSimpleModeDialogModel
import com.galtario.volterman2.model.BluetoothOffDialogModel
import com.galtario.volterman2.model.CameraModeInSimpleModelDialogModel
import com.galtario.volterman2.model.ConnectionStateModel
import com.galtario.volterman2.model.DeviceStatusModel
import com.galtario.volterman2.model.NoInternetDialogModel
import com.galtario.volterman2.model.WiFiHotspotInSimpleModelDialogModel
import com.galtario.volterman2.services.VoltermanPrivateService
import com.galtario.volterman2.utils.AlarmUtils
import com.galtario.volterman2.utils.NoInternetException
import com.galtario.volterman2.utils.VoltermanException
import com.galtario.volterman2.utils.VoltermanUtils
import com.galtario.volterman2.viewmodel.BaseViewModel

import io.reactivex.android.schedulers.AndroidSchedulers

class WalletDashboardViewModel(application: Application) : BaseViewModel(application) {

    /**
     * Set from outside; while null, loading, page navigation and the firmware result are silently
     * skipped.
     */
    var dashboardViewModel: DashboardViewModel? = null


    private val voltermanRepository = VoltermanRepository.getInstance()

    /**
     * Posted true when the charger is off and VoltermanUtils asks for the confirmation dialog;
     * chargerDialogShowen posts false so a re-observed value does not reopen it.
     */
    private val _showChargerDialog by lazy {
        MutableLiveData<Boolean>()
    }
    val showChargerDialog: LiveData<Boolean> = _showChargerDialog

    /**
     * Null until onServiceConnected runs and again after a disconnect; every voltermanService?.
     * command is skipped while it is null.
     */
    private var voltermanService: VoltermanService? = null

    val connectionState: MutableLiveData<ConnectionStateModel> by lazy {
        MutableLiveData<ConnectionStateModel>()
    }

    val batteryState: MutableLiveData<BatteryInfoModel> by lazy {
        MutableLiveData<BatteryInfoModel>()
    }

    val deviceState: MutableLiveData<DeviceStatusModel> by lazy {
        MutableLiveData<DeviceStatusModel>()
    }

    val isChargerEnabled: MutableLiveData<Boolean> by lazy {
        MutableLiveData<Boolean>()
    }

    val isAlarmRinging: MutableLiveData<Boolean> by lazy {
        MutableLiveData<Boolean>()
    }

    /**
     * Casts the delivered binder to VoltermanService.Binder; a binder of any other type makes the
     * cast throw.
     */
    private val voltermanServiceBinder = object : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName?) {
            voltermanService = null
        }

        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            voltermanService = (service as VoltermanService.Binder).service
        }
    }

    fun onStart() {
        getApplication<Application>().bindService(
            Intent(getApplication(), VoltermanService::class.java),
            voltermanServiceBinder,
            Context.BIND_AUTO_CREATE
        )

        // All five subscriptions go into compositeDisposable so onStop can cancel them together;
        // observeOn delivers each value on the main thread.
        compositeDisposable.addAll(
            voltermanRepository.connectionState
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { state ->
                    connectionState.postValue(state)
                },
            voltermanRepository.batteryState
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { state ->
                    batteryState.postValue(state)
                },
            voltermanRepository.deviceState
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { state ->
                    deviceState.value = state
                    // deviceState.value is assigned directly on the line above, not posted,
                    // because checkFirmwareUpdate reads it synchronously and returns early if it
                    // is still null.
                    if (voltermanRepository.isConnected()) {
                        checkFirmwareUpdate()
                    }
                },
            voltermanRepository.isChargerEnabled
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { isEnable ->
                    isChargerEnabled.postValue(isEnable)
                },
            voltermanRepository.isAlarmRinging
                .observeOn(AndroidSchedulers.mainThread())
                .distinctUntilChanged()
                .subscribe { isAlarmRinging ->
                    this@WalletDashboardViewModel.isAlarmRinging.postValue(isAlarmRinging)
                    // distinctUntilChanged passes only changes, so the local alarm sound is
                    // stopped once each time the device switches from ringing to not ringing.
                    if (!isAlarmRinging) {
                        AlarmUtils.getInstance().stopAlarmRinging()
                    }
                }
        )
    }

    /**
     * Unbinds only after a service instance has been received through the connection.
     */
    fun onStop() {
        if (voltermanService != null) {
            getApplication<Application>().unbindService(voltermanServiceBinder)
        }
        // clear() rather than dispose() keeps the container reusable, so a later onStart can add
        // new subscriptions.
        compositeDisposable.clear()
    }

    /**
     * Checks in order: not connected gives the Bluetooth-off dialog; connected in airplane
     * (simple) mode gives a mode-specific dialog; otherwise loading is shown and the command goes
     * to the service. toggleCameraMode, alarmClicked and openWiFiHotspot follow the same order.
     */
    fun toggleAlarmMode() {
        if (VoltermanRepository.getInstance().isConnected()) {
            if (VoltermanRepository.getInstance().isAirplaneModeEnabled()) {
                simpleDialogMessage.postValue(AlarmModeInSimpleModelDialogModel())
            } else {
                dashboardViewModel?.showLoading()
                voltermanService?.toggleAlarmMode()
            }
        } else {
            simpleDialogMessage.postValue(
                BluetoothOffDialogModel(
                    R.string.dialog_title_alarm_mode,
                    R.string.dialog_content_bluetooth_off_alarm_mode
                )
            )
        }
    }

    fun toggleCameraMode() {
        if (VoltermanRepository.getInstance().isConnected()) {
            if (VoltermanRepository.getInstance().isAirplaneModeEnabled()) {
                simpleDialogMessage.postValue(CameraModeInSimpleModelDialogModel())
            } else {
                dashboardViewModel?.showLoading()
                voltermanService?.toggleCameraMode()
            }
        } else {
            simpleDialogMessage.postValue(
                BluetoothOffDialogModel(
                    R.string.dialog_title_camera_mode,
                    R.string.dialog_content_bluetooth_off_camera_mode
                )
            )
        }
    }

    /**
     * Turning the charger off happens at once; turning it on may first raise the confirmation
     * dialog, depending on VoltermanUtils.isShowChargerDialog.
     */
    fun toggleCharger() {
        if (VoltermanRepository.getInstance().isConnected()) {
            if (VoltermanRepository.getInstance().isChargerOn()) {
                doToggleCharger()
            } else {
                val context = getApplication<Application>()
                if (VoltermanUtils.isShowChargerDialog(context)) {
                    _showChargerDialog.postValue(true)
                } else {
                    doToggleCharger()
                }
            }
        } else {
            simpleDialogMessage.postValue(
                BluetoothOffDialogModel(
                    R.string.dialog_title_charger,
                    R.string.dialog_content_bluetooth_off_wireless
                )
            )
        }
    }

    /**
     * Performs no connection or dialog checks of its own and sends the toggle command directly.
     */
    fun doToggleCharger() {
        dashboardViewModel?.showLoading()
        voltermanService?.toggleCharger()
    }

    /**
     * The animation callback runs synchronously, and only in the connected, non-airplane case.
     */
    fun alarmClicked(startAnimation: () -> Unit) {
        if (VoltermanRepository.getInstance().isConnected()) {
            if (VoltermanRepository.getInstance().isAirplaneModeEnabled()) {
                simpleDialogMessage.postValue(BluetoothAlarmInSimpleModeDialogModel())
            } else {
                startAnimation()
            }
        } else {
            simpleDialogMessage.postValue(
                BluetoothOffDialogModel(
                    R.string.title_page_bluetooth_alarm,
                    R.string.dialog_content_bluetooth_off_bluetooth_alarm
                )
            )
        }
    }

    /**
     * Checks only the connection before showing the caller's dialog; the airplane-mode state
     * itself is not consulted here.
     */
    fun airplaneModeClicked(showDialog: () -> Unit) {
        if (VoltermanRepository.getInstance().isConnected()) {
            showDialog()
        } else {
            simpleDialogMessage.postValue(
                BluetoothOffDialogModel(
                    R.string.dialog_title_simple_mode,
                    R.string.dialog_content_bluetooth_off_airplane_mode
                )
            )
        }
    }

    /**
     * Checks the connection again, because the link can drop between airplaneModeClicked and this
     * call.
     */
    fun toggleAirplaneMode() {
        if (VoltermanRepository.getInstance().isConnected()) {
            dashboardViewModel?.showLoading()
            voltermanService?.toggleAirplaneMode()
        } else {
            simpleDialogMessage.postValue(
                BluetoothOffDialogModel(
                    R.string.dialog_title_simple_mode,
                    R.string.dialog_content_bluetooth_off_airplane_mode
                )
            )
        }
    }

    /**
     * Sends the alarm command without checking the connection or airplane mode.
     */
    fun alarmWallet() {
        dashboardViewModel?.showLoading()
        voltermanService?.alarm()
    }

    /**
     * A ringing phone is silenced locally, and false is pushed into the repository's subject so
     * isAlarmRinging observers update without a device round trip. Otherwise the stop request goes
     * to the device, with loading shown.
     */
    fun stopAlarm() {
        if (AlarmUtils.getInstance().isRinging()) {
            AlarmUtils.getInstance().stopAlarmRinging()
            VoltermanRepository.getInstance().isAlarmRinging.onNext(false)
        } else {
            dashboardViewModel?.showLoading()
            voltermanService?.stopAlarm()
        }
    }

    fun openWiFiHotspot() {
        if (VoltermanRepository.getInstance().isConnected()) {
            if (VoltermanRepository.getInstance().isAirplaneModeEnabled()) {
                simpleDialogMessage.postValue(WiFiHotspotInSimpleModelDialogModel())
            } else {
                dashboardViewModel?.openPage(DashboardPage.Hotspot)
            }
        } else {
            simpleDialogMessage.postValue(
                BluetoothOffDialogModel(
                    R.string.dialog_title_wifi_hotspot,
                    R.string.dialog_content_bluetooth_off_wi_fi
                )
            )
        }
    }

    /**
     * Opens without a connection check, unlike the Memory and Hotspot pages.
     */
    fun openTracking() {
        dashboardViewModel?.openPage(DashboardPage.Tracking)
    }

    fun openMemory() {
        if (VoltermanRepository.getInstance().isConnected()) {
            dashboardViewModel?.openPage(DashboardPage.Memory)
        } else {
            simpleDialogMessage.postValue(
                BluetoothOffDialogModel(
                    R.string.dialog_title_memory,
                    R.string.dialog_content_bluetooth_off_memory
                )
            )
        }
    }

    fun openCamera() {
        dashboardViewModel?.openPage(DashboardPage.Camera)
    }

    /**
     * Called once the charger dialog has been shown, resetting the flag to false.
     */
    fun chargerDialogShowen() {
        _showChargerDialog.postValue(false)
    }

    /**
     * Set before the early returns below, so a missing selected device or device state still uses
     * up the single check.
     */
    private var firmwareVersionChecked = false
    private fun checkFirmwareUpdate() {
        if (firmwareVersionChecked) {
            return
        }
        firmwareVersionChecked = true
        val device = VoltermanUtils.getSelectedDevice(getApplication()) ?: return
        val state = deviceState.value ?: return
        val service = VoltermanPrivateService(getApplication())
        // The firmware check reports an upgrade when the server's code is higher than the
        // device's; for example, a response code of 5 against a state code of 4 gives true, and
        // equal codes give false. Of the errors, only NoInternetException raises a dialog, and all
        // others are ignored. The request is added to compositeDisposable, so onStop cancels it,
        // and because the flag stays set, a cancelled check is not retried.
        compositeDisposable.add(
            service.setStatus(device, state).subscribe({ response ->
                //Check if there is new firmware
                dashboardViewModel?.hasFirmwareUpgrade(response.code > state.code)
            }, { throwable ->
                if (throwable is VoltermanException) {
                    when (throwable) {
                        is NoInternetException -> {
                            simpleDialogMessage.postValue(NoInternetDialogModel())
                        }
                    }
                }
            })
        )
    }
}
