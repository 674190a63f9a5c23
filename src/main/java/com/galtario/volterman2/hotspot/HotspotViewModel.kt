/*
 * Runs the hotspot screen. onStart binds to VoltermanService and subscribes to the repository's
 * device, balance, hotspot, bundle and acknowledgement streams, then republishes them as LiveData
 * and dialogs. User actions such as toggle, rename, password change and bundle activation go to
 * the bound service. The loading indicator belongs to dashboardViewModel, which must be assigned
 * before onStart or any action. While the device reports the hotspot enabled, a one-shot 2-second
 * timer requests hotspot info, and each reply schedules the next request, which forms a polling
 * loop. onStop must pair with onStart to cancel that loop and drop the subscriptions.
 */
package com.galtario.volterman2.hotspot

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.galtario.volterman2.R
import com.galtario.volterman2.VoltermanApplication
import com.galtario.volterman2.VoltermanRepository
import com.galtario.volterman2.VoltermanService
import com.galtario.volterman2.bluetooth.ResponseCodes
import com.galtario.volterman2.dashboard.DashboardViewModel
import com.galtario.volterman2.model.ActivateBundleResponseDialogModel
import com.galtario.volterman2.model.ActivateBundleSuccessDialogModel
import com.galtario.volterman2.model.BalanceInfo
import com.galtario.volterman2.model.BluetoothOffDialogModel
import com.galtario.volterman2.model.DeviceStatusModel
import com.galtario.volterman2.model.NoInternetDialogModel
import com.galtario.volterman2.model.WiFiHotspotModel
import com.galtario.volterman2.services.VoltermanPrivateService
import com.galtario.volterman2.utils.NoInternetException
import com.galtario.volterman2.utils.VoltermanException
import com.galtario.volterman2.utils.VoltermanUtils
import com.galtario.volterman2.viewmodel.BaseViewModel
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

class HotspotViewModel(application: Application) : BaseViewModel(application) {

    /**
     * Declared lateinit, so reading it before assignment throws; almost every method here,
     * including stopTimer, reads it.
     */
    lateinit var dashboardViewModel: DashboardViewModel

    /**
     * Null before onServiceConnected and after onServiceDisconnected; every call goes through ?.,
     * so actions made in those windows are dropped without notice.
     */
    private var voltermanService: VoltermanService? = null
    private val voltermanRepository = VoltermanRepository.getInstance()

    private val _exchangeResult = MutableLiveData<String>()
    val exchangeResult = _exchangeResult as LiveData<String>

    private val _showHints by lazy {
        MutableLiveData<Boolean>()
    }
    val showHints = _showHints as LiveData<Boolean>

    val hotspotInfo: MutableLiveData<WiFiHotspotModel> by lazy { MutableLiveData<WiFiHotspotModel>(null) }
    val balanceInfo: MutableLiveData<BalanceInfo> by lazy { MutableLiveData<BalanceInfo>(null) }
    val deviceState: MutableLiveData<DeviceStatusModel> by lazy { MutableLiveData<DeviceStatusModel>(null) }

    /**
     * Non-null means polling is active; the hotspotInfo subscriber checks this to decide whether
     * to schedule the next request.
     */
    private var connectedDeviceTimer: TimerTask? = null
    /**
     * Set only by activateBundle and cleared after a bundle reply, so bundleInfo emissions this
     * screen did not request are ignored.
     */
    private var activatingBundle = false

    fun onStart() {
        // After the connection is made, onServiceConnected does the first hotspot and balance
        // load.
        getApplication<VoltermanApplication>().bindService(
            Intent(
                getApplication<Application>(),
                VoltermanService::class.java
            ),
            voltermanServiceBinder, Context.BIND_AUTO_CREATE
        )
        compositeDisposable.addAll(
            voltermanRepository.deviceState.observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    deviceState.postValue(it)
                    // A state with the hotspot enabled schedules a hotspot info request 2 s later;
                    // a disabled state cancels any pending request and hides loading.
                    if(it.isHotspotEnabled) {
                        startTimer()
                    } else {
                        stopTimer()
                    }
                },
            voltermanRepository.balanceInfo.observeOn(AndroidSchedulers.mainThread())
                .subscribe { balanceInfo.postValue(it) },
            voltermanRepository.hotspotInfo.observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    hotspotInfo.postValue(it)
                    dashboardViewModel.hideLoading()
                    // A TimerTask that has already fired stays in the field, so while polling each
                    // reply schedules the next request 2 s later; after stopTimer nulls the field,
                    // replies no longer re-arm it.
                    if (connectedDeviceTimer != null) {
                        startTimer()
                    }
                },
            voltermanRepository.bundleInfo.observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    if (!activatingBundle) {
                        return@subscribe
                    }
                    dashboardViewModel.hideLoading()
                    // Codes other than the five listed show no dialog, but loading is still hidden
                    // and the flag still cleared below.
                    when (it.responseCode) {
                        "100" -> {
                            simpleDialogMessage.postValue(
                                ActivateBundleSuccessDialogModel(
                                    contentMessageRes = R.string.dialog_content_activate_bundle_success
                                )
                            )
                            // Refreshes the balance, since a successful activation changes it.
                            loadBalanceInfo()
                        }
                        "101" -> {
                            simpleDialogMessage.postValue(
                                ActivateBundleResponseDialogModel(
                                    contentMessageRes = R.string.dialog_content_activate_bundle_already_active
                                )
                            )
                        }
                        "102" -> {
                            simpleDialogMessage.postValue(
                                ActivateBundleResponseDialogModel(
                                    contentMessageRes = R.string.dialog_content_activate_bundle_not_enough_balance
                                )
                            )
                        }
                        "103" -> {
                            simpleDialogMessage.postValue(
                                ActivateBundleResponseDialogModel(
                                    contentMessageRes = R.string.dialog_content_activate_bundle_error
                                )
                            )
                        }
                        "500" -> {
                            simpleDialogMessage.postValue(
                                ActivateBundleResponseDialogModel(
                                    contentMessageRes = R.string.dialog_content_activate_bundle_unknown_error
                                )
                            )
                        }
                    }
                    activatingBundle = false
                },
            voltermanRepository.okResponseCodes.observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // Name and password acknowledgements trigger a reload so hotspotInfo,
                    // including the password changePassword compares against, reflects the new
                    // values.
                    when (it.command) {
                        ResponseCodes.HotspotInfoChanged.code -> {
                            dashboardViewModel.hideLoading()
                        }

                        ResponseCodes.ChangeHotspotPassword.code,
                        ResponseCodes.ChangeHotspotName.code -> {
                            loadHotspotInfo()
                        }
                    }
                }
        )
        // Hints are posted only until the user has skipped them; hintsShown clears the flag after
        // display.
        if (!VoltermanUtils.isWiFiHotspotHintsSkipped(getApplication<Application>())) {
            _showHints.postValue(true)
        }
    }

    fun onStop() {
        // Cancels any pending poll and unbinds the service (once it has connected) before the
        // subscriptions go. clear() leaves compositeDisposable usable for the next onStart.
        stopTimer()
        voltermanService?.let { getApplication<VoltermanApplication>().unbindService(voltermanServiceBinder) }
        compositeDisposable.clear()
    }

    fun toggleHotspot() {
        // Stops polling first, and stopTimer hides loading, which is why showLoading comes after
        // it; the next deviceState emission restarts polling if the hotspot stays enabled.
        stopTimer()
        if (voltermanRepository.isConnected()) {
            dashboardViewModel.showLoading()
            voltermanService?.toggleHotspotMode()
        } else {
            simpleDialogMessage.postValue(
                BluetoothOffDialogModel(
                    titleRes = R.string.title_page_hotspot,
                    contentMessageRes = R.string.dialog_content_bluetooth_off_wi_fi
                )
            )
        }
    }

    fun activateBundle() {
        if (voltermanRepository.isConnected()) {
            activatingBundle = true
            dashboardViewModel.showLoading()
            // The reply arrives through the bundleInfo subscriber, which reads activatingBundle.
            voltermanService?.activateBundle("1")
        } else {
            simpleDialogMessage.postValue(
                BluetoothOffDialogModel(
                    titleRes = R.string.title_page_hotspot,
                    contentMessageRes = R.string.dialog_content_bluetooth_off_wi_fi
                )
            )
        }
    }

    /**
     * Runs the action only while the repository reports a connection; otherwise it shows the same
     * Bluetooth-off dialog as the other actions.
     */
    fun runIfConnected(run: () -> Unit) {
        if (VoltermanRepository.getInstance().isConnected()) {
            run()
        } else {
            simpleDialogMessage.postValue(
                BluetoothOffDialogModel(
                    titleRes = R.string.title_page_hotspot,
                    contentMessageRes = R.string.dialog_content_bluetooth_off_wi_fi
                )
            )
        }
    }

    /**
     * Reports true as soon as the request is sent, not when the device confirms it; confirmation
     * comes through okResponseCodes. Names shorter than 3 characters are rejected without showing
     * loading.
     */
    fun changeHotspotName(name: String, isSuccess:(Boolean)->Unit) {
        if (name.length < 3) {
            isSuccess(false)
        } else {
            dashboardViewModel.showLoading()
            voltermanService?.changeHotspotName(name)
            isSuccess(true)
        }
    }

    fun changePassword(currentPassword: String, newPassword: String, repeatPassword: String): SavePasswordError {
        // The checks run in order and the first failure wins. For example, new "abc" with repeat
        // "abd" gives PasswordNotMatch before any length check, while "abc"/"abc" gives
        // PasswordSmall. Accepted lengths are 8 to 32 inclusive. If no hotspot info has loaded,
        // the comparison is against null, so any current password gives WrongCurrentPassword.
        return when {
            currentPassword.isEmpty() -> SavePasswordError.CurrentPasswordRequired
            newPassword.isEmpty() -> SavePasswordError.PasswordRequired
            repeatPassword.isEmpty() -> SavePasswordError.RepeatPasswordRequired
            newPassword != repeatPassword -> SavePasswordError.PasswordNotMatch
            newPassword.length < 8 -> SavePasswordError.PasswordSmall
            newPassword.length > 32 -> SavePasswordError.PasswordBig
            currentPassword != hotspotInfo.value?.password -> SavePasswordError.WrongCurrentPassword
            else -> {
                voltermanService?.changeHotspotPassword(newPassword)
                SavePasswordError.Success
            }
        }
    }

    fun hintsShown() {
        // Uses value rather than postValue, so this must be called on the main thread.
        _showHints.value = false
    }

    private fun startTimer() {
        stopTimer()
        // The task runs on the Timer's background thread, not the main thread.
        val task = object : TimerTask() {
            override fun run() {
                loadHotspotInfo()
            }
        }
        // Timer(true) makes a daemon thread; each call creates a new Timer for a single run 2000
        // ms later.
        Timer(true).schedule(task, 2000)
        connectedDeviceTimer = task
    }

    private fun stopTimer() {
        // Hides loading even when no timer is pending, so callers that need the indicator show it
        // again afterwards.
        dashboardViewModel.hideLoading()
        connectedDeviceTimer?.cancel()
        connectedDeviceTimer = null
    }

    private fun loadHotspotInfo() {
        if (voltermanRepository.isConnected()) {
            dashboardViewModel.showLoading()
            voltermanService?.loadHotspotInfo()
        } else {
            // Without a connection, polling stops here and resumes only on a later deviceState
            // emission that reports the hotspot enabled.
            stopTimer()
            simpleDialogMessage.postValue(
                BluetoothOffDialogModel(
                    titleRes = R.string.title_page_hotspot,
                    contentMessageRes = R.string.dialog_content_bluetooth_off_wi_fi
                )
            )
        }
    }

    private fun loadBalanceInfo() {
        // Does nothing silently when disconnected, unlike loadHotspotInfo, which shows a dialog.
        if (voltermanRepository.isConnected()) {
            voltermanService?.loadBalanceInfo()
        }
    }

    fun loadExchangeRate(balance: String?) {
        balance?.let {
            val currency =
                getApplication<VoltermanApplication>().getString(VoltermanUtils.getCurrentCurrency(getApplication<Application>()).name)
            compositeDisposable.add(
                VoltermanPrivateService(getApplication<Application>()).exchange(currency, it)
                    .map { balanceResult ->
                        " ~ ${
                            if (balanceResult.balance ==
                                "0"
                            ) "0"
                            else String.format(Locale.ENGLISH, "%.2f", balanceResult.balance.toDouble())
                        } $currency"
                    }
                    .subscribe(
                        {
                            _exchangeResult.postValue(it)
                        },
                        {
                            if (it is VoltermanException) {
                                if (it is NoInternetException) {
                                    simpleDialogMessage.postValue(NoInternetDialogModel())
                                }
                            }
                        }
                    )
            )
        }
    }

    private val voltermanServiceBinder = object : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName?) {
            voltermanService = null
        }

        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // The cast requires the binder to be a VoltermanService.Binder; the service then gets
            // its first hotspot and balance load.
            voltermanService = (service as VoltermanService.Binder).service
            loadHotspotInfo()
            loadBalanceInfo()
        }
    }

}
