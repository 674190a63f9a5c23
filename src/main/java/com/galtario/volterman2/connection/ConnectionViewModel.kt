/*
 * Runs the connection screen for the stored selected device and publishes the page to show through
 * pageNavigation. onStart binds VoltermanService, and once the service is bound,
 * onServiceConnected builds a Bluetooth helper for the device's UUID. It then either starts
 * connecting or enables Bluetooth, in which case onBluetoothOn resumes. startConnecting connects
 * through the service when the device is already bonded; otherwise it checks firmware, then
 * pairing scans, onDeviceFound pairs, and onDevicePaired connects after one second. Two streams
 * drive navigation, the local connectionState subject and the repository's shared connectionState,
 * and once EndConnection has been observed neither changes the page. onStop undoes onStart.
 */
package com.galtario.volterman2.connection

import android.app.Application
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.IBinder
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.galtario.volterman2.VoltermanRepository
import com.galtario.volterman2.VoltermanService
import com.galtario.volterman2.model.ConnectionStateModel
import com.galtario.volterman2.model.DeviceModel
import com.galtario.volterman2.utils.DeviceVersionChecker
import com.galtario.volterman2.utils.LocationPermissionException
import com.galtario.volterman2.utils.LocationServiceOffException
import com.galtario.volterman2.utils.VoltermanUtils
import com.galtario.volterman2.viewmodel.LoadableViewModel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import me.aflak.bluetooth.Bluetooth
import me.aflak.bluetooth.interfaces.BluetoothCallback
import me.aflak.bluetooth.interfaces.DiscoveryCallback

/**
 * Serves as both discovery and Bluetooth callback for the single helper it creates; onStop
 * detaches both callbacks before dropping that helper.
 */
class ConnectionViewModel(application: Application) :
    LoadableViewModel(application), DiscoveryCallback, BluetoothCallback {
    /**
     * Created only in onServiceConnected when a selected device exists, and nulled in onStop;
     * every use goes through ?. so calls made before binding or after onStop do nothing.
     */
    private var bluetooth: Bluetooth? = null
    /**
     * Set by onServiceConnected and cleared only by onServiceDisconnected; onStop checks it to
     * decide whether to unbind.
     */
    private var voltermanService: VoltermanService? = null
    /**
     * Loaded in onStart; the version check, pairing check and onDeviceFound dereference it, so it
     * has to be set before those run.
     */
    private var selectedDevice: DeviceModel? = null
    /**
     * Keeps connectToDevice from subscribing to the repository more than once per start, since
     * connectToDevice can run again after pairing or a repeated Connecting state.
     */
    private var mainConnectionDisposable: Disposable? = null

    /**
     * Besides choosing the page, the EndConnection value works as a latch that both state
     * subscribers check before opening any other page.
     */
    private val _pageNavigation by lazy { MutableLiveData(ConnectionPage.None) }
    val pageNavigation: LiveData<ConnectionPage> = _pageNavigation

    /**
     * Posted true only when the version check fails with LocationPermissionException; nothing here
     * sets it back to false.
     */
    private val _askLocationPermission by lazy { MutableLiveData(false) }
    val askLocationPermission: LiveData<Boolean> = _askLocationPermission

    /**
     * Moves Scanning, then Pairing, then Paired during pairing; onDiscoveryFinished reads it to
     * tell whether the scan ended without a match.
     */
    private val _pairingState by lazy { MutableLiveData(PairingState.None) }
    val pairingState: LiveData<PairingState> = _pairingState

    /**
     * When true, a DeviceNotFound state always opens the not-found page without consulting the
     * bonded list.
     */
    var isNewDevice = false
    /**
     * Local stream fed by the version-check errors. As a BehaviorSubject it replays its latest
     * value, so the onStart subscription first receives None, which maps to no page.
     */
    val connectionState: BehaviorSubject<ConnectionStateModel> =
        BehaviorSubject.createDefault(ConnectionStateModel.None)

    /**
     * Closes the screen at once if the shared repository already reports Connected or
     * BluetoothOff; otherwise it prepares state and binds, and the real work starts in
     * onServiceConnected.
     */
    fun onStart() {
        if (VoltermanRepository.getInstance().connectionState.value !=
            ConnectionStateModel.Connected &&
            VoltermanRepository.getInstance().connectionState.value !=
            ConnectionStateModel.BluetoothOff
        ) {
            // ConnectionActivity calls this on every start but onStop only at destroy: when the
            // screen is shown again, the first start's subscriptions and binding are still live.
            if (compositeDisposable.size() > 0) return
            selectedDevice = VoltermanUtils.getSelectedDevice(getApplication())
            subscribeToChanges()
            Log.d(LOG_TAG, "Binding VoltermanService")
            // BIND_AUTO_CREATE creates the service if it is not running; the flow continues
            // asynchronously in voltermanServiceBinder.onServiceConnected.
            getApplication<Application>().bindService(
                Intent(getApplication(), VoltermanService::class.java),
                voltermanServiceBinder,
                Context.BIND_AUTO_CREATE
            )
        } else {
            _pageNavigation.postValue(ConnectionPage.EndConnection)
        }
    }

    fun onStop() {
        // Unbinds only if the connection callback delivered a service, so a start whose binding
        // never completed skips unbindService.
        if (voltermanService != null) getApplication<Application>().unbindService(
            voltermanServiceBinder
        )
        bluetooth?.removeDiscoveryCallback()
        bluetooth?.removeBluetoothCallback()
        bluetooth?.onStop()
        // After this, every bluetooth?. call is a no-op until the next onServiceConnected creates
        // a new helper.
        bluetooth = null
        // Clears the subscriptions from subscribeToChanges, connectToDevice and
        // checkDeviceVersion; clear() keeps the composite usable for the next onStart.
        compositeDisposable.clear()
        // clear() already disposed the old subscription; resetting the guard lets the next
        // connectToDevice subscribe again.
        mainConnectionDisposable = null
    }

    fun openConnectionFAQ() {
        _pageNavigation.postValue(ConnectionPage.FAQ)
    }

    /**
     * Also reached from pairingReceiver when the bond is dropped. Forgets the stored device and
     * pushes Disconnected into the shared repository state before showing the Cancel page.
     */
    fun cancelConnection() {
        VoltermanUtils.setSelectedDevice(null, getApplication())
        VoltermanRepository.getInstance().connectionState.onNext(ConnectionStateModel.Disconnected)
        _pageNavigation.postValue(ConnectionPage.Cancel)
    }

    /**
     * Reached from onServiceConnected, onBluetoothOn and a Connecting value on connectionState. A
     * bonded device is connected directly, and an unbonded one first goes through the firmware
     * check. The pairing check returns false while no helper exists.
     */
    fun startConnecting() {
        _pageNavigation.postValue(ConnectionPage.Connecting)
        Log.d(LOG_TAG, "startConnecting")
        if (isSelectedDevicePaired()) {
            connectToDevice()
        } else {
            Log.d(LOG_TAG, "Need to pair device")
            checkDeviceVersion()
        }
    }

    /**
     * Only shows the intro page; scanning begins when pairToDevice is called.
     */
    private fun startPairing() {
        _pageNavigation.postValue(ConnectionPage.PairingStart)
    }

    /**
     * Publishes Pairing to the shared repository state and starts discovery; results come back
     * through onDeviceFound and onDiscoveryFinished.
     */
    fun pairToDevice() {
        _pageNavigation.postValue(ConnectionPage.Pairing)
        VoltermanRepository.getInstance().connectionState.onNext(ConnectionStateModel.Pairing)
        _pairingState.postValue(PairingState.Scanning)
        bluetooth?.startScanning()
    }

    private fun connectToDevice() {
        // The subscription is made once, but every call still asks the service to connect.
        if (mainConnectionDisposable == null) {
            mainConnectionDisposable =
                VoltermanRepository.getInstance().connectionState.subscribe({
                    // As in subscribeToChanges: after EndConnection (the status reply repeats
                    // Connected while this screen is finishing) no page is opened again.
                    if (pageNavigation.value == ConnectionPage.EndConnection) return@subscribe
                    // Connected closes the screen. DeviceNotFound goes through deviceNotFound,
                    // which can still close it for a bonded, not-new device. Other states are
                    // ignored here.
                    when (it) {
                        ConnectionStateModel.Connected -> {
                            _pageNavigation.postValue(ConnectionPage.EndConnection)
                        }
                        ConnectionStateModel.DeviceNotFound -> {
                            deviceNotFound()
                        }
                        else -> {
                        }
                    }
                }, {
                    it.printStackTrace()
                })
            // Added to the composite so that onStop's clear() disposes it.
            compositeDisposable.add(mainConnectionDisposable!!)
        }
        // With no bound service, nothing is requested, and only the subscription is left waiting.
        voltermanService?.connectToDevice()
    }

    /**
     * Runs DeviceVersionChecker on the io scheduler and handles the result or error on the main
     * thread.
     */
    private fun checkDeviceVersion() {
        Log.d(LOG_TAG, "checkDeviceVersion")
        compositeDisposable.add(
            DeviceVersionChecker(getApplication(), selectedDevice!!)
                .getDeviceVersionCode()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        // Firmware below version code 30 has to be upgraded before pairing
                        if (it.code >= 30) {
                            Log.d(LOG_TAG, "startPairing")
                            startPairing()
                        } else {
                            Log.d(LOG_TAG, "NEED TO UPGRADE FIRMWARE")
                            // For example, code 29 lands here and opens Upgrade, while code 30
                            // goes to pairing.
                            _pageNavigation.postValue(ConnectionPage.Upgrade)
                        }
                    },
                    {
                        // Errors are routed through the local connectionState, so
                        // subscribeToChanges turns LocationOff into the location dialog and any
                        // other failure into deviceNotFound handling. A missing permission raises
                        // askLocationPermission instead.
                        if (it is LocationServiceOffException) {
                            connectionState.onNext(ConnectionStateModel.LocationOff)
                        } else if (it is LocationPermissionException) {
                            _askLocationPermission.postValue(true)
                        } else {
                            connectionState.onNext(ConnectionStateModel.DeviceNotFound)
                        }
                    }
                )
        )
    }

    /**
     * Maps local connectionState values to pages. Because the subject replays, the value current
     * at subscription time is handled immediately.
     */
    private fun subscribeToChanges() {
        compositeDisposable.add(
            connectionState.subscribe {
                if (pageNavigation.value == ConnectionPage.EndConnection) return@subscribe
                when (it) {
                    // Connecting reruns the whole startConnecting decision, including the bonded
                    // check.
                    ConnectionStateModel.Connecting -> {
                        _pageNavigation.postValue(ConnectionPage.Connecting)
                        startConnecting()
                    }
                    ConnectionStateModel.DeviceNotFound -> {
                        deviceNotFound()
                    }
                    ConnectionStateModel.LocationOff -> {
                        _pageNavigation.postValue(ConnectionPage.LocationDialog)
                    }
                    else -> {
                    }
                }
                Log.d(LOG_TAG, "ConnectionState: $it")
            }
        )
    }

    /**
     * Compares each bonded device's address with the stored MAC using exact, case-sensitive string
     * equality. Returns false when no helper exists yet.
     */
    private fun isSelectedDevicePaired(): Boolean {
        Log.d(LOG_TAG, "Checking is selected device paired ...")
        bluetooth?.apply {
            onStart()
            pairedDevices.forEach {
                val macAddress = it.address
                // The return is non-local: it exits isSelectedDevicePaired from inside the inline
                // forEach lambda.
                if (macAddress == selectedDevice!!.macAddress) return true
            }
        }
        return false
    }

    /**
     * A new device always shows DeviceNotFound. A known device that is still bonded ends the
     * connection screen instead. Any other device shows DeviceNotFound.
     */
    private fun deviceNotFound() {
        if (isNewDevice) {
            _pageNavigation.postValue(ConnectionPage.DeviceNotFound)
        } else if (isSelectedDevicePaired()) {
            _pageNavigation.postValue(ConnectionPage.EndConnection)
        } else {
            _pageNavigation.postValue(ConnectionPage.DeviceNotFound)
        }
    }

    // Cancels the connection when the bond with the device is dropped
    private val pairingReceiver = object : BroadcastReceiver() {
        // Registered from onDeviceFound before pair() and unregistered on BOND_NONE or in
        // onDevicePaired.
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent == null) return
            val action = intent.action
            // The literal strings equal BluetoothDevice.ACTION_BOND_STATE_CHANGED and
            // EXTRA_BOND_STATE.
            if (action == "android.bluetooth.device.action.BOND_STATE_CHANGED") {
                // A missing extra yields BluetoothDevice.ERROR, which matches no branch;
                // BOND_BONDING and BOND_BONDED are ignored as well.
                val state = intent.getIntExtra(
                    "android.bluetooth.device.extra.BOND_STATE",
                    BluetoothDevice.ERROR
                )
                when (state) {
                    BluetoothDevice.BOND_NONE -> {
                        unregisterPairingReceiver()
                        cancelConnection()
                    }
                }
            }
        }
    }

    /**
     * Registered on the application context, so it stays registered until
     * unregisterPairingReceiver runs.
     */
    private fun registerPairingReceiver() {
        getApplication<Application>().registerReceiver(
            pairingReceiver,
            IntentFilter("android.bluetooth.device.action.BOND_STATE_CHANGED")
        )
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered, so
     * each call has to follow a matching registerPairingReceiver.
     */
    private fun unregisterPairingReceiver() {
        getApplication<Application>().unregisterReceiver(pairingReceiver)
    }

    private val voltermanServiceBinder = object : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName?) {
            voltermanService = null
        }

        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // The bound service must return a VoltermanService.Binder, or this cast throws.
            voltermanService = (service as VoltermanService.Binder).service
            Log.d(LOG_TAG, "VoltermanService.connected")
            // Without a selected device, no helper is built and no connection is attempted.
            selectedDevice?.let {
                // The stored uuid string must parse, since UUID.fromString throws
                // IllegalArgumentException otherwise.
                bluetooth = Bluetooth(getApplication(), UUID.fromString(it.uuid))
                bluetooth?.apply {
                    setDiscoveryCallback(this@ConnectionViewModel)
                    setBluetoothCallback(this@ConnectionViewModel)
                    onStart()
                    // When Bluetooth is off, enable() is called and the flow resumes from
                    // onBluetoothOn.
                    if (isEnabled) {
                        startConnecting()
                    } else {
                        enable()
                    }
                }
            }
        }
    }

    override fun onBluetoothOff() {
    }

    override fun onUserDeniedActivation() {
    }

    override fun setLifecycle(lifecycle: Lifecycle) {
        mLifecycle = lifecycle
    }

    /**
     * Resumes the flow that onServiceConnected paused while Bluetooth was being enabled.
     */
    override fun onBluetoothOn() {
        startConnecting()
    }

    override fun onBluetoothTurningOn() {
    }

    override fun onBluetoothTurningOff() {
    }

    /**
     * Marks Paired and drops the bond receiver. After 1000 ms it connects, with connectToDevice
     * running on the Timer's own thread.
     */
    override fun onDevicePaired(device: BluetoothDevice?) {
        Log.d(LOG_TAG, "onDevicePaired")
        _pairingState.postValue(PairingState.Paired)
        unregisterPairingReceiver()
        Timer().schedule(object : TimerTask() {
            override fun run() {
                connectToDevice()
            }
        }, 1000)
    }

    override fun onDeviceUnpaired(device: BluetoothDevice?) {
        Log.d(LOG_TAG, "onDeviceUnpaired")
    }

    override fun onError(errorCode: Int) {
        Log.d(LOG_TAG, "onError: $errorCode")
    }

    /**
     * Only a device whose address equals the stored MAC moves on. Pairing state is set before
     * scanning stops, and the bond receiver is registered before pair() so a BOND_NONE for this
     * attempt is caught.
     */
    override fun onDeviceFound(device: BluetoothDevice?) {
        Log.d(LOG_TAG, "onDeviceFound")
        if (selectedDevice != null) {
            Log.d(
                LOG_TAG,
                "onDeviceFound: ${device?.address} ${device?.name} - ${selectedDevice!!.macAddress}"
            )
            if (selectedDevice!!.macAddress == device?.address) {
                _pairingState.postValue(PairingState.Pairing)
                bluetooth?.stopScanning()
                registerPairingReceiver()
                bluetooth?.pair(device)
            }
        }
    }

    override fun onDiscoveryStarted() {
        Log.d(LOG_TAG, "onDiscoveryStarted")
    }

    override fun onDiscoveryFinished() {
        Log.d(LOG_TAG, "onDiscoveryFinished")
        // Any state other than Pairing, such as Scanning when no address matched, opens the
        // not-found page.
        if (pairingState.value != PairingState.Pairing) {
            _pageNavigation.postValue(ConnectionPage.DeviceNotFound)
        }
    }

    companion object {
        /**
         * Resolves to "ConnectionViewModel".
         */
        private val LOG_TAG: String = ConnectionViewModel::class.java.simpleName
    }
}
