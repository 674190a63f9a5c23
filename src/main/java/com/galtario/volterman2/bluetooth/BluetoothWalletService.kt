/*
 * Runs a foreground Android service that keeps a serial Bluetooth link to the user's selected
 * device and relays its messages into VoltermanRepository. connectToSelectedDevice builds a
 * Bluetooth instance. startScanning then finds the paired device whose address matches the stored
 * MAC. startScanningBleDevice runs a BLE scan filtered by the device's service UUID, and the first
 * advertisement triggers the serial connect. The service is its own DeviceCallback, so connect,
 * drop, error and message events land in the overridden methods, which update connectionState,
 * ping every 2000 ms, rescan or cycle the adapter, and parse "code:parameters" replies. The fields
 * bluetooth, scanDisposable and manuallyDisconnected are shared by these paths and by several
 * Timer threads, so disconnect must set its flag before cleanup.
 */
package com.galtario.volterman2.bluetooth

import android.app.Service
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.location.Location
import android.os.IBinder
import android.os.ParcelUuid
import android.util.Log
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationSettingsRequest
import com.patloew.rxlocation.RxLocation
import com.polidea.rxandroidble2.RxBleClient
import com.polidea.rxandroidble2.scan.ScanFilter
import com.polidea.rxandroidble2.scan.ScanSettings
import com.galtario.volterman2.ApplicationState
import com.galtario.volterman2.VoltermanRepository
import com.galtario.volterman2.dashboard.DashboardActivity
import com.galtario.volterman2.model.ConnectionStateModel
import com.galtario.volterman2.model.DeviceModel
import com.galtario.volterman2.model.ResponseCode
import com.galtario.volterman2.services.VoltermanPrivateService
import com.galtario.volterman2.utils.AlarmUtils
import com.galtario.volterman2.utils.HistoryLogUtils
import com.galtario.volterman2.utils.NotificationUtils
import com.galtario.volterman2.utils.VoltermanUtils
import com.galtario.volterman2.view.AlarmRingingActivity
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import me.aflak.bluetooth.Bluetooth
import me.aflak.bluetooth.interfaces.BluetoothCallback
import me.aflak.bluetooth.interfaces.DeviceCallback
import me.aflak.bluetooth.interfaces.DiscoveryCallback

/**
 * Implements DeviceCallback itself and registers itself on each new Bluetooth instance, so link
 * events from the library call the overrides at the bottom of this class.
 */
class BluetoothWalletService : Service(), DeviceCallback {

    companion object {
        internal val LOG_TAG = BluetoothWalletService::class.java.simpleName
        /**
         * Starts false. onStartCommand emits true and onDestroy emits false, and as a
         * BehaviorSubject it replays the latest value to each new subscriber.
         */
        val isServiceRunning: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(false)
    }

    /**
     * Null before connectToSelectedDevice and after cleanUpBluetooth. Pending polling timers
     * compare their captured instance against it by identity to notice that it was cleared or
     * replaced.
     */
    internal var bluetooth: Bluetooth? = null
    /**
     * The paired device whose address matched the selected device's MAC. A BLE scan result
     * connects to this device, not to the scanned one.
     */
    internal var connectedDevice: BluetoothDevice? = null
    internal val voltermanRepository = VoltermanRepository.getInstance()
    /**
     * Non-null and not disposed while a BLE scan subscription is live. startScanningBleDevice uses
     * it as a guard, and doOnDispose resets it to null.
     */
    internal var scanDisposable: Disposable? = null

    /**
     * At most one ping task is kept, because startPingTask cancels the previous one before storing
     * the new one.
     */
    private var pingTask: TimerTask? = null
    /**
     * True only between disconnect and the next onDeviceDisconnected, which always resets it.
     */
    private var manuallyDisconnected: Boolean = false
    /**
     * Loaded by connectToSelectedDevice. Its uuid is used both as the serial link UUID and as the
     * BLE scan filter, and its macAddress selects the paired device.
     */
    private var selectedDevice: DeviceModel? = null
    /**
     * Counts connect errors since the last success. It is reset on connect and each time it
     * reaches 3.
     */
    private var errorCount: Int = 0
    private var reconnectTriesCount: Int = 0

    override fun onCreate() {
        super.onCreate()
        // Must run before startForeground below, which reads foregroundNotification with !! and
        // would throw if it were still null.
        NotificationUtils.createForegroundNotification(this)
        // Runs as a foreground service under the status notification's id.
        startForeground(
            NotificationUtils.STATUS_NOTIFICATION, NotificationUtils.foregroundNotification!!
        )
    }

    /**
     * Clients get the running instance through Binder.service and call its public methods such as
     * connectToSelectedDevice, disconnect and sendMessage directly.
     */
    override fun onBind(intent: Intent): IBinder? {
        return Binder()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Emits true on every start command, repeats included. The return value is Service's
        // default.
        isServiceRunning.onNext(true)
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The link, its scan and the ping timer end with the service.
        disconnect()
        stopPingTask()
        isServiceRunning.onNext(false)
    }

    /**
     * Tears down any previous instance first, which also emits Disconnected. If no device is
     * stored, bluetooth stays null and nothing else happens. If the adapter is off, no scan starts
     * here and no retry is scheduled.
     */
    fun connectToSelectedDevice() {
        if (bluetooth != null) {
            cleanUpBluetooth()
        }
        selectedDevice = VoltermanUtils.getSelectedDevice(this)
        selectedDevice?.let {
            // UUID.fromString throws on a malformed uuid string, and nothing in this method
            // catches it.
            bluetooth = Bluetooth(applicationContext, UUID.fromString(it.uuid))
            bluetooth?.let {
                it.setBluetoothCallback(WalletBluetoothCallback())
                it.setDiscoveryCallback(WalletDiscoveryCallback())
                it.setDeviceCallback(this)
                // Paired with the onStop call in cleanUpBluetooth, which runs before any
                // replacement instance is built.
                it.onStart()
                if (it.isEnabled) {
                    startScanning()
                }
            }
        }
    }

    fun disconnect() {
        // Set before cleanup so onDeviceDisconnected treats the resulting drop as intended and
        // does not rescan. Only a live link gives such a drop. A pending scan is stopped.
        manuallyDisconnected = bluetooth?.isConnected == true
        // Disposing runs doOnDispose, which nulls scanDisposable and cancels that scan's watchdog
        // task.
        scanDisposable?.dispose()
        if (bluetooth != null) {
            cleanUpBluetooth()
        }
    }

    private fun startScanning() {
        // Both branches follow this lookup and Connecting is emitted before choosing. So each poll
        // below re-reads the paired list and re-emits Connecting.
        connectedDevice = getCurrentPairedDevice()
        voltermanRepository.connectionState.onNext(ConnectionStateModel.Connecting)

        if (connectedDevice == null) {
            Log.d(LOG_TAG, "+++++++++++++++++++++++++ connectedDevice is null")
            // Polls once per second until the selected device appears among the paired devices, while
            // this Bluetooth instance is neither cleaned up nor replaced. Connecting is emitted again on
            // every attempt.
            val current = bluetooth
            Timer().schedule(object : TimerTask() {
                override fun run() {
                    if (current != null && bluetooth === current) startScanning()
                }
            }, 1000)
        } else {
            startScanningBleDevice()
        }
    }

    internal fun startScanningBleDevice() {
        // Returns without scheduling anything when the adapter is off or bluetooth is null. This
        // is how the watchdog's 5000 ms retry ends after cleanUpBluetooth.
        if (bluetooth?.isEnabled != true) {
            return
        }
        // A call while a scan is live returns here. The disconnect handler, the connect-error path
        // and the watchdog retry can all arrive here without starting a second scan.
        if (scanDisposable != null && !scanDisposable!!.isDisposed) {
            //already subscribed
            return
        }

        Log.d(LOG_TAG, "startScanningBleDevice: ${RxBleClient.create(this).state}")

        when (RxBleClient.create(this).state) {
            RxBleClient.State.READY -> {
                // Holds this scan's watchdog task so that both doOnDispose and the result handler
                // can cancel it. It stays null until doOnSubscribe runs.
                var timer: TimerTask? = null
                selectedDevice?.let { selectedDevice ->
                    val scanSettings = ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                        .build()

                    // Only devices advertising the same UUID that the serial link uses at
                    // connectToSelectedDevice pass this filter.
                    val scanFilter = ScanFilter.Builder()
                        .setServiceUuid(ParcelUuid.fromString(selectedDevice.uuid))
                        .build()

                    scanDisposable = RxBleClient.create(this)
                        .scanBleDevices(scanSettings, scanFilter)
                        .doOnDispose { scanDisposable = null; timer?.cancel() }
                        .doOnComplete { Log.d(LOG_TAG, "startScanningBleDevice:doOnComplete") }
                        .doOnSubscribe {
                            Log.d(LOG_TAG, "startScanningBleDevice:doOnSubscribe")
                            // Watchdog: if no scan result arrives within 5000 ms, it reports
                            // DeviceNotFound, stops this scan and starts a new one 5000 ms later.
                            // Disposing the scan cancels it.
                            // While the state is BluetoothOff it does nothing, so the retry loop
                            // stops.
                            val task = object : TimerTask() {
                                override fun run() {
                                    Log.d(LOG_TAG, "startScanningBleDevice:STILL NOT FOUND DEVICE")
                                    if (voltermanRepository.connectionState.value != ConnectionStateModel.BluetoothOff) {
                                        voltermanRepository.connectionState.onNext(ConnectionStateModel.DeviceNotFound)
                                        scanDisposable?.dispose()
                                        Timer().schedule(object : TimerTask() {
                                            override fun run() {
                                                startScanningBleDevice()
                                            }
                                        }, 5000)
                                    }
                                }

                            }
                            // The watchdog is armed 5000 ms after subscription. For example, with
                            // no advertisement by then, DeviceNotFound is emitted, the scan is
                            // disposed, and a new scan begins about 10000 ms after the first
                            // subscription.
                            Timer().schedule(task, 5000)
                            timer = task
                        }
                        .subscribe(
                            { result ->
                                Log.d(
                                    LOG_TAG,
                                    "scanBleDevices: ${result.bleDevice.macAddress} --- ${connectedDevice!!.address}"
                                )
                                // The first matching advertisement cancels the watchdog, starts
                                // the serial connect to connectedDevice, and ends the scan. The
                                // scan works only as a presence check before connecting.
                                timer?.cancel()
                                bluetooth?.connectToDeviceWithPortTrick(connectedDevice)
                                scanDisposable?.dispose()
                                scanDisposable = null

                            },
                            { throwable -> throwable.printStackTrace() })
                }

            }
            else -> {
                // When the BLE client is not READY, it asks for location settings with BLE
                // enabled. If the result is true and the client is then READY, it re-enters this
                // method. Otherwise no scan starts.
                RxLocation(this)
                    .settings()
                    .checkAndHandleResolution(
                        LocationSettingsRequest.Builder()
                            .setNeedBle(true)
                            .addLocationRequest(LocationRequest.create())
                            .build()
                    )
                    .subscribe {
                        if (it && RxBleClient.create(this).state == RxBleClient.State.READY) {
                            startScanningBleDevice()
                        }
                    }
            }
        }
    }

    /**
     * Logs a disconnect only when the link was live. An exception from the library is printed, and
     * finally still clears bluetooth and emits Disconnected, so callers can count on bluetooth
     * being null afterwards.
     */
    private fun cleanUpBluetooth() {
        try {
            if (bluetooth?.isConnected == true) {
                bluetooth?.disconnect()
                HistoryLogUtils(this).logDisconnectedFromVolterman()
            }
            bluetooth?.removeDiscoveryCallback()
            bluetooth?.removeBluetoothCallback()
            bluetooth?.onStop()
        } catch (err: Exception) {
            err.printStackTrace()
        } finally {
            bluetooth = null
            voltermanRepository.connectionState.onNext(ConnectionStateModel.Disconnected)
        }
    }

    /**
     * Linear search of the paired devices that returns the first one whose address string equals
     * macAddress exactly. It returns null when selectedDevice or bluetooth is null or when nothing
     * matches.
     */
    private fun getCurrentPairedDevice(): BluetoothDevice? {
        selectedDevice?.let { selectedDevice ->
            bluetooth?.let { bluetooth ->
                val pairedDevices = bluetooth.pairedDevices
                pairedDevices.forEach { device ->
                    if (device.address == selectedDevice.macAddress) {
                        return device
                    }
                }
            }
        }
        Log.d(LOG_TAG, "+++++++++++++++++++++++++ ${selectedDevice}")
        Log.d(LOG_TAG, "+++++++++++++++++++++++++ ${bluetooth}")
        return null
    }

    /**
     * Splits at the first colon. For example, "12:a:b" gives (12, "a:b") and "7:" gives (7, "").
     * Without a colon, indexOf returns -1 and substring(0, -1) throws. A non-numeric code throws
     * NumberFormatException. Both failures return null.
     */
    private fun parseCommand(raw: String): Pair<Int, String>? {
        return try {
            val command = raw.substring(0, raw.indexOf(':')).toInt()
            val parameters = raw.substring(raw.indexOf(':') + 1)
            Pair(command, parameters)
        } catch (ex: Exception) {
            ex.printStackTrace()
            null
        }

    }

    fun sendMessage(message: String) {
        try {
            // A newline is appended to every outgoing message. This is a no-op when bluetooth is
            // null, and send failures are only printed. It is called from Timer threads as well as
            // from callbacks.
            bluetooth?.send("$message\n")
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Cancels any running ping first so only one repeats. The first ping goes out at once, then
     * every 2000 ms, and each run sends only while the repository reports a connection.
     */
    private fun startPingTask() {
        stopPingTask()
        val task = object : TimerTask() {
            override fun run() {
                if (voltermanRepository.isConnected()) {
                    sendMessage(Ping().toString())
                }
            }
        }
        Timer().schedule(task, 0, 2000)
        pingTask = task
    }

    private fun stopPingTask() {
        pingTask?.let { task ->
            task.cancel()
            pingTask = null
        }
    }

    /**
     * Being inner, it keeps a reference to the service instance that the getter returns.
     */
    inner class Binder : android.os.Binder() {
        val service: BluetoothWalletService
            get() = this@BluetoothWalletService
    }

    /**
     * Of the adapter events, only turning off changes state here.
     */
    inner class WalletBluetoothCallback : BluetoothCallback {

        override fun onBluetoothOn() {
            //ignore
        }

        /**
         * Disconnected, also the one of cleanup, is emitted before BluetoothOff. The watchdog and
         * onConnectError check for BluetoothOff to stop retrying.
         */
        override fun onBluetoothOff() {
            // cleanUpBluetooth below emits Disconnected again in its finally block, and
            // BluetoothOff is the last state emitted.
            voltermanRepository.connectionState.onNext(ConnectionStateModel.Disconnected)
            HistoryLogUtils(this@BluetoothWalletService).logDisconnectedFromVolterman()
            cleanUpBluetooth()
            voltermanRepository.connectionState.onNext(ConnectionStateModel.BluetoothOff)
        }

        override fun onUserDeniedActivation() {
            //ignore
        }

        override fun onBluetoothTurningOn() {
            //ignore
        }

        override fun onBluetoothTurningOff() {
            //ignore
        }
    }

    /**
     * Every discovery event is only logged and changes no state.
     */
    inner class WalletDiscoveryCallback : DiscoveryCallback {
        override fun onDeviceUnpaired(device: BluetoothDevice?) {
            Log.e(LOG_TAG, "onDeviceUnpaired")
        }

        override fun onError(errorCode: Int) {
            Log.e(LOG_TAG, "DiscoveryCallback.onError: $errorCode")
        }

        override fun onDeviceFound(device: BluetoothDevice?) {
            Log.e(LOG_TAG, "onDeviceFound")
        }

        override fun onDevicePaired(device: BluetoothDevice?) {
            Log.e(LOG_TAG, "onDevicePaired")
        }

        override fun onDiscoveryStarted() {
            Log.e(LOG_TAG, "onDiscoveryStarted")
        }

        override fun onDiscoveryFinished() {
            Log.e(LOG_TAG, "onDiscoveryFinished")
        }
    }

    override fun onDeviceDisconnected(device: BluetoothDevice?, message: String?) {
        Log.d(LOG_TAG, "onDeviceDisconnected: $message")
        // If the adapter is off or there is no Bluetooth instance, only the flag is reset here.
        // onBluetoothOff handles that case.
        if (bluetooth?.isEnabled != true) {
            manuallyDisconnected = false
            return
        }
        // Disconnected is emitted for both intended and unexpected drops while the adapter is on.
        voltermanRepository.connectionState.onNext(ConnectionStateModel.Disconnected)
        if (manuallyDisconnected) {
            //no need to reconnect
            HistoryLogUtils(this).logDisconnectedFromVolterman()
        } else {
            // An unexpected drop rescans at once. If the repository then reports no connection,
            // pinging stops, the drop is logged, the alarm is toggled, and a 10000 ms timer clears
            // the ringing flag.
            startScanningBleDevice()
            if (!voltermanRepository.isConnected()) {
                stopPingTask()
                HistoryLogUtils(this).logDisconnectedFromVolterman()
                toggleNotifyAlarm()
                Timer().schedule(object : TimerTask() {
                    override fun run() {
                        // Emits false only when the flag is still true, so a flag that was already
                        // false is not emitted again.
                        if (voltermanRepository.isAlarmRinging.value!!) {
                            voltermanRepository.isAlarmRinging.onNext(false)
                        }
                    }
                }, 10000)
            }
        }
        // Reset on every path, so the next drop counts as unexpected unless disconnect runs again
        // first.
        manuallyDisconnected = false
    }

    override fun onDeviceConnected(device: BluetoothDevice?) {
        // Resets the reconnect and connect error counters on each successful connection.
        reconnectTriesCount = 0
        errorCount = 0
        // A successful connect also silences a ringing alarm and starts the 2000 ms ping.
        voltermanRepository.connectionState.onNext(ConnectionStateModel.Connected)
        HistoryLogUtils(this).logConnectedToVolterman()
        voltermanRepository.isAlarmRinging.onNext(false)
        AlarmUtils.getInstance().stopAlarmRinging()
        startPingTask()
    }

    override fun onConnectError(device: BluetoothDevice?, message: String?) {
        // Counted before the BluetoothOff check, so errors while the adapter is off still count
        // toward the limit.
        errorCount++
        Log.e(LOG_TAG, "Device callback onConnectError: $message")
        if (voltermanRepository.connectionState.value == ConnectionStateModel.BluetoothOff) {
            //ignoring, bluetooth is off
            return
        }
        // For example, the first and second errors (counts 1 and 2) rescan. The third resets the
        // count to 0 and cycles the adapter instead.
        if (errorCount < 3) {
            startScanningBleDevice()
        } else {

            errorCount = 0
            // The adapter is disabled now and enabled 2000 ms later. The local capture keeps
            // enable() reachable even if the field has been cleared by then.
            bluetooth?.let { bluetooth ->
                bluetooth.disable()
                Timer().schedule(object : TimerTask() {
                    override fun run() {
                        bluetooth.enable()
                    }
                }, 2000)
            }
        }
    }

    override fun onMessage(messageArray: ByteArray?) {
        messageArray?.let {
            // Each callback is decoded as UTF-8 and handled as one whole "code:parameters"
            // command. Text that parseCommand rejects is dropped.
            val message = it.toString(Charsets.UTF_8)
            Log.d(LOG_TAG, "Device callback onMessage: $message")
            // Any exception thrown by a handler below, such as toInt on non-numeric parameters, is
            // printed here and drops only that message.
            try {
                parseCommand(message)?.let { parsedCommand ->
                    when {
                        // Ready moves the state to UpdatingDeviceState and asks for status and
                        // battery. The GetStatus reply then sets Connected again.
                        parsedCommand.first == ResponseCodes.Ready.code -> {
                            voltermanRepository.connectionState.onNext(ConnectionStateModel.UpdatingDeviceState)
                            sendMessage(GetStatus().toString())
                            sendMessage(GetBatteryInfo().toString())
                        }
                        parsedCommand.first == ResponseCodes.BundleInfo.code -> {
                            voltermanRepository.bundleInfo.onNext(
                                HotspotInfoModelResponse.ActivateBundleResponse(
                                    parsedCommand.second
                                ).getNotifyInfo()
                            )
                        }
                        parsedCommand.first == ResponseCodes.GetStatus.code -> {
                            voltermanRepository.connectionState.onNext(ConnectionStateModel.Connected)
                            voltermanRepository.deviceState.onNext(
                                GetStatusResponse(
                                    parsedCommand.second
                                ).getDeviceStatus()
                            )
                        }
                        parsedCommand.first == ResponseCodes.GetBatteryInfo.code -> {
                            voltermanRepository.batteryState.onNext(
                                GetBatteryInfoResponse(
                                    parsedCommand.second
                                ).getBatteryInfo()
                            )
                        }
                        parsedCommand.first == ResponseCodes.LoadFilesList.code -> {
                            voltermanRepository.memoryInfo.onNext(
                                LoadFilesListResponse(
                                    parsedCommand.second
                                ).getFilesList()
                            )
                        }
                        parsedCommand.first == ResponseCodes.GetHotspotInfo.code -> {
                            voltermanRepository.hotspotInfo.onNext(
                                HotspotInfoModelResponse(
                                    parsedCommand.second
                                ).getHotspotInfo()
                            )
                        }
                        parsedCommand.first == ResponseCodes.NotifyAlarmRing.code -> {
                            toggleNotifyAlarm(force = true)
                        }
                        parsedCommand.first == ResponseCodes.WalletOpen.code -> {
                            voltermanRepository.walletOpened.onNext(
                                NotifyWalletWasOpenedResponse(
                                    parsedCommand.second
                                ).getNotifyInfo()
                            )
                        }
                        parsedCommand.first == ResponseCodes.NotifyBalanceInfo.code -> {
                            voltermanRepository.balanceInfo.onNext(
                                HotspotInfoModelResponse.BalanceInfoResponse(
                                    parsedCommand.second
                                ).getBalanceInfo()
                            )
                        }

                        // Status is requested before parsing. A parameter of 1 means enabled, any
                        // other integer means disabled, and a non-integer throws after the request
                        // was already sent.
                        parsedCommand.first == ResponseCodes.NotifyChargerState.code -> {
                            sendMessage(GetStatus().toString())
                            voltermanRepository.isChargerEnabled.onNext(
                                parsedCommand.second.toInt() == 1
                            )
                        }

                        // The parameters are ignored, and the phone's last location is reported
                        // instead.
                        parsedCommand.first == ResponseCodes.NotifyLocation.code -> {
                            sendPhoneLocationAsWalletLocation()
                        }

                        else -> {
                            // Runs before the toInt below. So with a non-integer parameter, its
                            // side effects still happen but no ResponseCode is emitted.
                            handleOkResponseCodes(parsedCommand.first)
                            voltermanRepository.okResponseCodes.onNext(
                                ResponseCode(
                                    parsedCommand.first,
                                    parsedCommand.second.toInt()
                                )
                            )
                        }
                    }
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    override fun onError(errorCode: Int) {
        Log.e(LOG_TAG, "Device callback onError: $errorCode")
    }

    /**
     * Side effects for codes that onMessage does not match. 52 sets isAlarmRinging true, 53 sets
     * it false, and any code outside 52 to 63 changes nothing.
     */
    private fun handleOkResponseCodes(code: Int) {
        when (code) {
            52 -> {
                voltermanRepository.isAlarmRinging.onNext(true)
            }
            53 -> {
                voltermanRepository.isAlarmRinging.onNext(false)
            }
            // codes that change the device state, so the status is requested again
            54,
            55,
            56,
            57,
            58,
            59,
            60,
            61,
            62,
            63 -> {
                sendMessage(GetStatus().toString())
            }
            else -> {
            }
        }
    }

    /**
     * When backgrounded, it always opens DashboardActivity with the alarm intent. Otherwise it
     * toggles: a ringing alarm is stopped, and a silent one opens AlarmRingingActivity. With no
     * ringing value yet, the foreground branch does nothing. force is passed straight through to
     * the intents.
     */
    private fun toggleNotifyAlarm(force: Boolean = false) {
        if (voltermanRepository.appState.value == ApplicationState.Backgrounded) {
            startActivity(DashboardActivity.newIntentWithAlarm(this, force))
        } else {
            voltermanRepository.isAlarmRinging.value?.let { isAlarmRinging ->
                if (isAlarmRinging) {
                    voltermanRepository.isAlarmRinging.onNext(false)
                    AlarmUtils.getInstance().stopAlarmRinging()
                } else {
                    startActivity(AlarmRingingActivity.newIntentWithAlarm(this, force))
                }
            }
        }
    }

    private fun sendPhoneLocationAsWalletLocation() {
        try {
            // Declared as a var before assignment so the callbacks can capture it and dispose the
            // location subscription once the server call succeeds or fails.
            var disposable: Disposable? = null
            disposable = RxLocation(this).location().lastLocation()
                .subscribeOn(Schedulers.io())
                .subscribe({ location: Location ->
                    VoltermanPrivateService(this)
                        .sendPhoneLocationToServer(this, location.latitude, location.longitude)
                        .subscribeOn(Schedulers.io())
                        .subscribe({ res ->
                            disposable?.dispose()
                        }, { error ->
                            disposable?.dispose()
                        })

                }, { error ->
                    error.printStackTrace()
                    // Server call outcomes are not inspected. Only location errors are printed.
                    disposable?.dispose()
                })
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
}
