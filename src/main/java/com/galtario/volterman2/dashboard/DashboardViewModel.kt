/*
 * ViewModel for the dashboard screen. Between onStart and onStop it stays bound to
 * VoltermanService, subscribes to shared VoltermanRepository streams and loads the device list
 * from VoltermanPrivateService. Each device is tagged with a connection state, and the list is
 * posted together with the selected index. Navigation and flag events go to the UI as LiveData.
 * handleIntent must run before onStart, or the alarm flag posted there keeps its previous value.
 */
package com.galtario.volterman2.dashboard

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import androidx.lifecycle.LiveData
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.MutableLiveData
import com.galtario.volterman2.VoltermanRepository
import com.galtario.volterman2.VoltermanService
import com.galtario.volterman2.adapters.SettingsAdapter
import com.galtario.volterman2.model.ConnectionStateModel
import com.galtario.volterman2.model.DeviceModel
import com.galtario.volterman2.model.NoInternetDialogModel
import com.galtario.volterman2.services.VoltermanPrivateService
import com.galtario.volterman2.utils.CheckDevicePairing
import com.galtario.volterman2.utils.NoInternetException
import com.galtario.volterman2.utils.VoltermanException
import com.galtario.volterman2.utils.VoltermanUtils
import com.galtario.volterman2.viewmodel.LoadableViewModel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class DashboardViewModel(application: Application) : LoadableViewModel(application) {

    /**
     * The Int is the index of the selected device within the list, computed by setDevicesState.
     */
    private val _devices: MutableLiveData<Pair<List<DeviceModel>, Int>> by lazy { MutableLiveData() }
    val devices: LiveData<Pair<List<DeviceModel>, Int>>
        get() = _devices

    private val _hasFirmwareUpgrade: MutableLiveData<Boolean> by lazy { MutableLiveData(false) }
    val hasFirmwareUpgrade: LiveData<Boolean>
        get() = _hasFirmwareUpgrade

    private val _enableAlarm: MutableLiveData<Boolean> by lazy { MutableLiveData(false) }
    val enableAlarm: LiveData<Boolean>
        get() = _enableAlarm

    private val _showHints: MutableLiveData<Boolean> by lazy { MutableLiveData(false) }
    val showHints: LiveData<Boolean>
        get() = _showHints

    private val _navigateUp: MutableLiveData<Boolean> by lazy { MutableLiveData(false) }
    val navigateUp: LiveData<Boolean>
        get() = _navigateUp

    private val _pageNavigation: MutableLiveData<DashboardPage> by lazy { MutableLiveData() }
    val pageNavigation: LiveData<DashboardPage>
        get() = _pageNavigation

    private val _settingsPageNavigation: MutableLiveData<SettingsAdapter.ItemId> by lazy { MutableLiveData() }
    val settingsPageNavigation: LiveData<SettingsAdapter.ItemId>
        get() = _settingsPageNavigation

    /**
     * Filled by handleIntent and only published to _enableAlarm inside onStart, so each restart
     * re-posts the last intent's value.
     */
    private var isEnableAlarm: Boolean = false
    var isForceAlarm: Boolean = false
    var isBackEnabled = true
        private set

    fun setBackEnabled(backEnabled: Boolean) {
        isBackEnabled = backEnabled
    }

    /**
     * Null until onServiceConnected runs, so every call made through it with ?. does nothing
     * before binding completes or after a disconnect.
     */
    private var voltermanService: VoltermanService? = null
    private val voltermanServiceBinder =
        object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                // The cast expects the binder to be a VoltermanService.Binder; any other IBinder
                // throws ClassCastException here.
                val binder = service as VoltermanService.Binder
                voltermanService = binder.service
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                voltermanService = null
            }
        }

    fun onStart() {
        getApplication<Application>().bindService(
            Intent(getApplication(), VoltermanService::class.java),
            voltermanServiceBinder,
            Context.BIND_AUTO_CREATE
        )
        subscribe()
        loadDevices()
        _enableAlarm.postValue(isEnableAlarm)
    }

    fun onStop() {
        // Unbinding happens only while a service reference is held. Clearing the disposables drops
        // every subscription from subscribe and loadDevices, and onStart adds them again.
        voltermanService?.let { getApplication<Application>().unbindService(voltermanServiceBinder) }
        compositeDisposable.clear()
    }

    fun handleIntent(intent: Intent) {
        // A missing extras bundle or a missing key both give false.
        isEnableAlarm = intent.extras?.getBoolean(DashboardActivity.EXTRA_ENABLE_ALARM) ?: false
        isForceAlarm = intent.extras?.getBoolean(DashboardActivity.EXTRA_FORCE_ALARM) ?: false
    }

    fun openPage(page: DashboardPage) {
        _pageNavigation.postValue(page)
    }

    fun changeSelectedDevice(device: DeviceModel) {
        // The current connection is dropped and the new device is saved as selected in both
        // branches. A paired device is then connected, while an unpaired one sends the UI to the
        // NewConnection page.
        compositeDisposable.add(CheckDevicePairing(getApplication()).isDevicePaired(device)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                voltermanService?.disconnect()
                VoltermanUtils.setSelectedDevice(device, getApplication<Application>())
                if (it) {
                    voltermanService?.connectToDevice()
                } else {
                    _pageNavigation.postValue(DashboardPage.NewConnection)
                }
            }
        )
    }

    fun hasFirmwareUpgrade(hasUpdate: Boolean) {
        _hasFirmwareUpgrade.postValue(hasUpdate)
    }

    fun continueHints() {
        _showHints.postValue(true)
    }

    fun logout(loggedOut: () -> Unit) {
        voltermanService?.logout { loggedOut.invoke() }
    }

    fun openSettingsPage(settingsPage: SettingsAdapter.ItemId) {
        _settingsPageNavigation.postValue(settingsPage)
    }

    fun navigateUp() {
        _navigateUp.postValue(true)
    }

    private fun subscribe() {
        compositeDisposable.add(VoltermanRepository.getInstance()
            .connectionState
            .subscribe {
                // A disconnect ends any pending loading indicator. Every state change also
                // re-derives the device states from the last posted list, so the selected row
                // follows the new state.
                if (it == ConnectionStateModel.Disconnected) {
                    hideLoading()
                }
                // Before the first load has posted, _devices has no value and nothing happens.
                _devices.value?.let { devices -> setDevicesState(devices) }
            })

        compositeDisposable.add(VoltermanRepository.getInstance()
            .okResponseCodes
            .subscribe {
                hideLoading()
            })

        compositeDisposable.add(VoltermanRepository.getInstance()
            .reloadDevices
            .subscribe {
                if (it) {
                    loadDevices()
                    // The shared flag is reset so it does not stay set; this subscriber ignores
                    // the resulting false event.
                    VoltermanRepository.getInstance().reloadDevices.onNext(false)
                }
            })
    }

    private fun loadDevices() {
        // The indicator is hidden on error, on completion, on a Disconnected state or on an OK
        // response code.
        showLoading()
        compositeDisposable.add(VoltermanPrivateService(getApplication())
            .getDevices()
            .subscribeOn(Schedulers.io())
            .subscribe({
                // A fresh list always starts with index 0; setDevicesState replaces it with the
                // real selected position.
                setDevicesState(Pair(it, 0))
            }, {
                // Only a NoInternetException opens the dialog; any other error just hides loading.
                if (it is VoltermanException && it is NoInternetException)
                    simpleDialogMessage.postValue(NoInternetDialogModel())
                hideLoading()
            }, { hideLoading() })
        )
    }

    private fun setDevicesState(devices: Pair<List<DeviceModel>, Int>) {
        val connectionState = VoltermanRepository.getInstance().connectionState
        // Stays 0 when no device is selected or none matches. Example: if the saved uuid matches
        // the third device, the result is 2.
        var selectedPosition = 0

        val selectedDevice = VoltermanUtils.getSelectedDevice(getApplication<Application>())

        // The DeviceModel objects are changed in place and the same instances are posted.
        _devices.postValue(Pair(devices.first.mapIndexed { i, device ->
            when {
                selectedDevice == null -> device.state = ConnectionStateModel.Disconnected
                device.uuid == selectedDevice.uuid -> {
                    // connectionState must already hold a value, otherwise the !! throws.
                    device.state = connectionState.value!!
                    selectedPosition = i
                }
                else -> device.state = ConnectionStateModel.Disconnected
            }
            device
        }, selectedPosition))
    }

    /**
     * Stores the lifecycle in the base class field mLifecycle.
     */
    override fun setLifecycle(lifecycle: Lifecycle) {
        mLifecycle = lifecycle
    }
}
