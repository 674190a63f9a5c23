/*
 * Runs as a sticky foreground service that binds to BluetoothWalletService and turns app requests
 * into wallet command messages. onCreate binds the wallet service, posts the status notification
 * and subscribes to two repository streams: connection state becomes notification text, and
 * wallet-open events become a dialog or a notification depending on app state. Each start request
 * spawns a thread running startService, whose one-time setup covers Wi-Fi Direct init, starting
 * the wallet service, the Bluetooth helper and connectivity tracking. Command methods send a
 * command object's string form through the bound wallet service, and all subscriptions share one
 * CompositeDisposable that onDestroy clears.
 */
package com.galtario.volterman2

import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.net.wifi.p2p.WifiP2pDevice
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log

import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork
import com.galtario.volterman2.bluetooth.AirplaneModeOff
import com.galtario.volterman2.bluetooth.AirplaneModeOn
import com.galtario.volterman2.bluetooth.AlarmModeOff
import com.galtario.volterman2.bluetooth.AlarmModeOn
import com.galtario.volterman2.bluetooth.AlarmRingOff
import com.galtario.volterman2.bluetooth.AlarmRingOn
import com.galtario.volterman2.bluetooth.BluetoothWalletService
import com.galtario.volterman2.bluetooth.CameraModeOff
import com.galtario.volterman2.bluetooth.CameraModeOn
import com.galtario.volterman2.bluetooth.ChangeHotspotName
import com.galtario.volterman2.bluetooth.ChangeHotspotPassword
import com.galtario.volterman2.bluetooth.ChargerOff
import com.galtario.volterman2.bluetooth.ChargerOn
import com.galtario.volterman2.bluetooth.CreateFolder
import com.galtario.volterman2.bluetooth.DeleteFolder
import com.galtario.volterman2.bluetooth.GetHotspotInfo
import com.galtario.volterman2.bluetooth.HotspotModeOff
import com.galtario.volterman2.bluetooth.HotspotModeOn
import com.galtario.volterman2.bluetooth.LoadFilesList
import com.galtario.volterman2.bluetooth.NotifyBalanceInfo
import com.galtario.volterman2.bluetooth.NotifyBundleInfo
import com.galtario.volterman2.bluetooth.WifiDirectOff
import com.galtario.volterman2.bluetooth.WifiDirectOn
import com.galtario.volterman2.model.ConnectionStateModel
import com.galtario.volterman2.model.MemoryFileModel
import com.galtario.volterman2.services.VoltermanPrivateService
import com.galtario.volterman2.utils.AlarmUtils
import com.galtario.volterman2.utils.ConnectedDeviceType
import com.galtario.volterman2.utils.NotificationUtils
import com.galtario.volterman2.utils.NotifyWalletType
import com.galtario.volterman2.utils.VoltermanUtils
import com.galtario.volterman2.wifiDirect.WifiDirectUtils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import kotlin.concurrent.thread

import me.aflak.bluetooth.Bluetooth
import me.aflak.bluetooth.interfaces.BluetoothCallback

/**
 * Implements BluetoothCallback so the helper created in startService reports adapter changes here;
 * only onBluetoothOn acts on them.
 */
class VoltermanService : Service(), BluetoothCallback {

    companion object {
        private const val TAG = "VoltermanService"
    }

    /**
     * Stops repeated onStartCommand calls from redoing setup; it is set before the setup steps run
     * and cleared in onDestroy.
     */
    private var isServiceStarted = false
    /**
     * Null until startService creates it; onDestroy removes its callback.
     */
    private var bluetooth: Bluetooth? = null
    private val compositeDisposable = CompositeDisposable()
    /**
     * Non-null only while bound; every command uses a safe call, so commands issued before binding
     * finishes or after a disconnect are silently dropped.
     */
    private var bluetoothWalletService: BluetoothWalletService? = null

    private val bluetoothServiceBinder = object : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName?) {
            bluetoothWalletService = null
        }

        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // The cast only succeeds when the binder is BluetoothWalletService's own in-process
            // Binder; any other binder throws ClassCastException.
            bluetoothWalletService = (service as BluetoothWalletService.Binder).service
        }
    }

    override fun onBind(intent: Intent): IBinder {
        // Each bind gets a new local Binder whose service property returns this instance, so
        // callers must be in the same process.
        return Binder()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Setup runs on a new worker thread for every start request, and isServiceStarted makes
        // all but the first return at once.
        thread {
            startService()
        }
        // With START_STICKY the system may recreate the service with a null intent, which is
        // harmless because the intent is not read.
        return START_STICKY
    }

    override fun onCreate() {
        super.onCreate()
        // Binding completes asynchronously, so bluetoothWalletService is still null when onCreate
        // returns.
        bindService(Intent(this, BluetoothWalletService::class.java), bluetoothServiceBinder, BIND_AUTO_CREATE)

        NotificationUtils.createForegroundNotification(this)
        NotificationUtils.createNotifications(this)
        // The foreground notification must be built first; the !! throws if foregroundNotification
        // is still null.
        startForeground(NotificationUtils.STATUS_NOTIFICATION, NotificationUtils.foregroundNotification!!)

        compositeDisposable.addAll(
            VoltermanRepository.getInstance().connectionState
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { state ->
                    if (state != null) {
                        // Only these four states change the notification text; any other state
                        // leaves the current text in place.
                        when (state) {
                            ConnectionStateModel.Connecting -> NotificationUtils.updateNotificationText(
                                this, R.string.connect_process_connecting
                            )
                            ConnectionStateModel.Connected -> NotificationUtils.updateNotificationText(
                                this, R.string.connect_process_connected
                            )
                            ConnectionStateModel.DeviceNotFound -> NotificationUtils.updateNotificationText(
                                this,
                                R.string.connect_process_device_not_found
                            )
                            ConnectionStateModel.BluetoothOff -> NotificationUtils.updateNotificationText(
                                this,
                                R.string.connect_process_bluetooth_turned_off
                            )
                            else -> {
                            }
                        }
                    }
                },
            VoltermanRepository.getInstance().walletOpened
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { model ->
                    handleWalletOpen(model)
                })
    }

    /**
     * Shares its name with Context.startService, but the call below passes an Intent and so
     * resolves to the framework overload, not back here.
     */
    private fun startService() {
        if (isServiceStarted) return

        isServiceStarted = true
        // This runs on a worker thread; WifiDirectUtils sets its lifecycle state, which is only
        // allowed on the main thread.
        Handler(Looper.getMainLooper()).post { WifiDirectUtils.init(this) }

        // The !! throws if isServiceRunning has no value yet; the explicit start keeps the wallet
        // service alive independently of this binding.
        if (BluetoothWalletService.isServiceRunning.value!!.not()) {
            val intent = Intent(this, BluetoothWalletService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent)
            } else {
                startService(intent)
            }
        }
        // The helper is created on the worker thread, and onStart begins delivering adapter events
        // to this service.
        bluetooth = Bluetooth(this)
        bluetooth?.setBluetoothCallback(this)
        bluetooth?.onStart()

        // Each connectivity result is written into the repository on the io scheduler; an error is
        // logged and ends the stream with no retry.
        compositeDisposable.add(ReactiveNetwork.observeInternetConnectivity().observeOn(Schedulers.io())
            .subscribe({
                VoltermanRepository.getInstance().isNetworkAvailable = it
            }, { Log.e(TAG, "observeInternetConnectivity", it) }))
    }

    /**
     * Acts only when a device is selected and it is a Wallet; a PassportCover selection does
     * nothing.
     */
    fun connectToDevice() {
        VoltermanUtils.getSelectedDevice(this)?.let { device ->
            when (device.getDeviceType()) {
                ConnectedDeviceType.Wallet -> bluetoothWalletService?.connectToSelectedDevice()
                ConnectedDeviceType.PassportCover -> {
                }
            }
        }
    }

    fun disconnect() {
        VoltermanUtils.getSelectedDevice(this)?.let { device ->
            when (device.getDeviceType()) {
                ConnectedDeviceType.Wallet -> bluetoothWalletService?.disconnect()
                ConnectedDeviceType.PassportCover -> {
                }
            }
        }
    }

    /**
     * Sends the opposite of the repository's current flag without changing it, so two calls made
     * before the repository updates send the same command twice.
     */
    fun toggleAlarmMode() {
        if (VoltermanRepository.getInstance().isAlarmModeEnabled()) {
            bluetoothWalletService?.sendMessage(AlarmModeOff().toString())
        } else {
            bluetoothWalletService?.sendMessage(AlarmModeOn().toString())
        }
    }

    /**
     * The camera command is chosen from the repository's lost-mode flag.
     */
    fun toggleCameraMode() {
        if (VoltermanRepository.getInstance().isLostModeEnabled()) {
            bluetoothWalletService?.sendMessage(CameraModeOff().toString())
        } else {
            bluetoothWalletService?.sendMessage(CameraModeOn().toString())
        }
    }

    fun toggleCharger() {
        if (VoltermanRepository.getInstance().isChargerOn()) {
            bluetoothWalletService?.sendMessage(ChargerOff().toString())
        } else {
            bluetoothWalletService?.sendMessage(ChargerOn().toString())
        }
    }

    fun toggleAirplaneMode() {
        if (VoltermanRepository.getInstance().isAirplaneModeEnabled()) {
            bluetoothWalletService?.sendMessage(AirplaneModeOff().toString())
        } else {
            bluetoothWalletService?.sendMessage(AirplaneModeOn().toString())
        }
    }

    fun toggleHotspotMode() {
        if (VoltermanRepository.getInstance().isHotspotEnabled()) {
            bluetoothWalletService?.sendMessage(HotspotModeOff().toString())
        } else {
            bluetoothWalletService?.sendMessage(HotspotModeOn().toString())
        }
    }

    /**
     * Sent without checking any state, like stopAlarm and the load methods below.
     */
    fun alarm() {
        bluetoothWalletService?.sendMessage(AlarmRingOn().toString())
    }

    fun stopAlarm() {
        bluetoothWalletService?.sendMessage(AlarmRingOff().toString())
    }

    fun loadHotspotInfo() {
        bluetoothWalletService?.sendMessage(GetHotspotInfo().toString())
    }

    fun loadBalanceInfo() {
        bluetoothWalletService?.sendMessage(NotifyBalanceInfo().toString())
    }

    /**
     * The type string is passed into NotifyBundleInfo unchanged.
     */
    fun activateBundle(type: String) {
        bluetoothWalletService?.sendMessage(NotifyBundleInfo(type).toString())
    }

    fun changeHotspotName(name: String) {
        bluetoothWalletService?.sendMessage(ChangeHotspotName(name).toString())
    }

    fun changeHotspotPassword(password: String) {
        bluetoothWalletService?.sendMessage(ChangeHotspotPassword(password).toString())
    }

    fun loadFiles(path: String) {
        bluetoothWalletService?.sendMessage(LoadFilesList(path).toString())
    }

    fun createFolder(path: String, name: String) {
        bluetoothWalletService?.sendMessage(CreateFolder(path, name).toString())
    }

    /**
     * Every deletion, file or folder, is sent as a DeleteFolder built from the model's path and
     * name.
     */
    fun deleteFile(file: MemoryFileModel) {
        bluetoothWalletService?.sendMessage(DeleteFolder(file.path, file.name).toString())
    }

    fun wifiDirectOff() {
        bluetoothWalletService?.sendMessage(WifiDirectOff().toString())
    }

    fun wifiDirectOn(device: WifiP2pDevice) {
        // Only the peer's deviceAddress goes into the command.
        bluetoothWalletService?.sendMessage(WifiDirectOn(device.deviceAddress).toString())
    }

    /**
     * Disconnects and stops local ringing first; cleanData and loggedOut run on both success and
     * error, so logout finishes even when unregistration fails, on whatever thread that call
     * reports on.
     */
    fun logout(loggedOut: () -> Unit) {
        disconnect()
        AlarmUtils.getInstance().stopAlarmRinging()
        compositeDisposable.add(VoltermanPrivateService(application).unregisterPushNotifications().subscribe({
            VoltermanUtils.cleanData(application)
            loggedOut()
        }, {
            VoltermanUtils.cleanData(application)
            loggedOut()
        }))
    }

    /**
     * In the foreground the flag is set before startActivity, so while it stays true later events
     * open no second dialog; in the background a notification is posted; other states are ignored.
     */
    private fun handleWalletOpen(type: NotifyWalletType) {
        val state = VoltermanRepository.getInstance().appState
        when (state.value) {
            ApplicationState.Foregrounded -> {
                if (VoltermanRepository.getInstance().isDialogActivityOpened.not()) {
                    VoltermanRepository.getInstance().isDialogActivityOpened = true
                    startActivity(DialogActivity.newIntent(this, type))
                }
            }
            ApplicationState.Backgrounded -> NotificationUtils.notifyWalletOpen(this, type)
            else -> {
            }
        }
    }

    /**
     * Subscriptions are cleared before the rest of teardown; unbinding happens only while the
     * wallet service is connected, and an exception skips the remaining steps in the try block.
     */
    override fun onDestroy() {
        super.onDestroy()

        compositeDisposable.clear()
        try {
            bluetoothWalletService?.let { unbindService(bluetoothServiceBinder) }
            bluetooth?.removeBluetoothCallback()
            stopForeground(true)
            stopSelf()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        isServiceStarted = false
    }

    override fun onBluetoothOff() {
    }

    /**
     * When the adapter comes on, reconnects to the selected wallet if the wallet service is bound;
     * the other adapter callbacks do nothing.
     */
    override fun onBluetoothOn() {
        bluetoothWalletService?.connectToSelectedDevice()
    }

    override fun onBluetoothTurningOff() {

    }

    override fun onBluetoothTurningOn() {

    }

    override fun onUserDeniedActivation() {
    }

    /**
     * Returned by onBind so in-process clients can reach this instance and call its command
     * methods directly.
     */
    inner class Binder : android.os.Binder() {
        val service: VoltermanService
            get() = this@VoltermanService
    }
}
