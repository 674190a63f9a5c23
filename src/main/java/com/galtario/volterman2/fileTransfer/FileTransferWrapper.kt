/*
 * Drives one file transfer at a time over the device's Wi-Fi hotspot and exposes its progress as
 * an Observable. start goes ahead only when the shared state subject holds None. It binds
 * VoltermanService, reads the hotspot info, switches the hotspot on if it was off, then enables
 * Wi-Fi. It then reacts to Wi-Fi broadcasts until the phone is on the hotspot's network, and the
 * FileTransfer chosen for the SDK level starts the transfer at the gateway address. Every state
 * value is forwarded to the caller until Transferred or Error. Completion or disposal calls stop,
 * which toggles the hotspot only if it was off at the start, unregisters and unbinds everything,
 * and sets the state back to None.
 */
package com.galtario.volterman2.fileTransfer

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.IBinder
import android.util.Log

import com.galtario.volterman2.VoltermanRepository
import com.galtario.volterman2.VoltermanService
import com.galtario.volterman2.model.WiFiHotspotModel
import com.galtario.volterman2.utils.FirmwareUpgradeNotOkException
import com.galtario.volterman2.utils.FirmwareUpgradeWrongSha1Exception
import com.galtario.volterman2.utils.VoltermanException
import com.galtario.volterman2.utils.VoltermanUtils

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.BehaviorSubject

import java.io.File
import java.lang.ref.WeakReference
import java.util.Timer
import java.util.TimerTask

object FileTransferWrapper {

    private const val TAG = "FileTransfer"

    /**
     * Passed to each FileTransfer, which publishes progress into it. None means no transfer is
     * running, and it is the only value on which start proceeds.
     */
    private val state: BehaviorSubject<FileTransferProgress> =
        BehaviorSubject.createDefault(FileTransferProgress.None)

    /**
     * Each subscription runs the whole connect-and-transfer sequence once. The subject replays its
     * latest value to new subscribers, so the first state item the caller gets is None, followed
     * by Connecting.
     */
    fun start(request: FileTransferRequest): Observable<FileTransferProgress> {
        return Observable.create { emitter ->
            checkCurrentState(emitter) {
                Log.d(TAG, "Current state is okay, starting working.")
                weakContext = WeakReference(request.context)
                cacheDir = request.context.cacheDir
                // Deletes every top-level entry of the app cache directory: the files of the
                // previous transfer, which its caller has copied, shared or opened by now (callers
                // read them after this stream ends). File.delete leaves non-empty subdirectories
                // in place.
                cacheDir?.listFiles()?.forEach {
                    Log.d(TAG, "Cleaning up ${it.name}")
                    it.delete()
                }

                // Disposing the returned stream calls stop. Completing it does too, because RxJava
                // runs the cancellable when the create emitter completes.
                emitter.setCancellable {
                    stop()
                }

                // Android Q and newer get FileTransferQ and older releases get
                // FileTransferLessThenQ. The receiver filter in enableWifi is split on the same
                // SDK level.
                fileTransfer = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    FileTransferQ(request.context, state, request)
                } else {
                    FileTransferLessThenQ(request.context, state, request)
                }

                // Forwards every state and ends the caller's stream on the first Transferred or
                // Error, for example None, Connecting, progress values, then Transferred.
                disposable = state.subscribe {
                    Log.d(TAG, "State: $it")
                    emitter.onNext(it)
                    if (it is FileTransferProgress.Transferred || it is FileTransferProgress.Error) {
                        emitter.onComplete()
                    }
                }

                state.onNext(FileTransferProgress.Connecting)

                // Everything after this waits for onServiceConnected. If the context has already
                // been collected, nothing is bound and the stream stays at Connecting.
                getContext()?.let {
                    Log.d(TAG, "Binding volterman service ...")
                    it.bindService(
                        Intent(it, VoltermanService::class.java),
                        voltermanServiceConnection,
                        Context.BIND_AUTO_CREATE
                    )
                }
            }
        }
    }

    /**
     * Tears down in order: the FileTransfer stops first, disconnect then handles the hotspot, and
     * cleanUp releases the rest.
     */
    private fun stop() {
        Log.d(TAG, "Stopping ....")
        fileTransfer?.stop()
        disconnect {
            cleanUp()
        }
    }

    /**
     * Toggles the hotspot only when it was off before the transfer, so a hotspot the user already
     * had on stays on. doOnStop runs in both cases, even when the service is no longer bound.
     */
    private fun disconnect(doOnStop:() -> Unit) {
        if (isHotspotAlreadyOn) {
            doOnStop()
        } else {
            voltermanService?.toggleHotspotMode()
            doOnStop()
        }
    }

    private fun connectToWifi() {
        Log.d(TAG, "Connecting to volterman hotspot")
        fileTransfer?.connectToWifi(wifiManager, hotspotInfo)
    }

    /**
     * Set while a scan is outstanding, so overlapping timer retries do not start another. The
     * scan-results branch of the receiver and cleanUp reset it.
     */
    private var scanInProgress = false

    /**
     * On Q and newer no scan is started; the FileTransfer is asked to connect directly. The flag
     * then stays set until cleanUp, so later calls return at once.
     */
    private fun scanWifiNetworks() {
        if (scanInProgress)
            return
        scanInProgress = true
        Log.d(TAG, "Start scanning networks ...")

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            fileTransfer?.connectToWifi(wifiManager, hotspotInfo)
        } else {
            wifiManager?.startScan()
        }
    }

    private var cacheDir: File? = null
    private var weakContext: WeakReference<Context>? = null
    /**
     * Holds the repository subscriptions made by serviceBond and turnOnHotspot. It is cleared
     * between those steps and in cleanUp.
     */
    private val compositeDisposable = CompositeDisposable()
    private var voltermanService: VoltermanService? = null
    /**
     * Recorded in serviceBond; decides in disconnect whether the hotspot is toggled back.
     */
    private var isHotspotAlreadyOn = false
    /**
     * Supplies the name matched against scan results and the connected SSID.
     */
    private var hotspotInfo: WiFiHotspotModel? = null
    /**
     * The state-to-caller forwarding subscription made in start.
     */
    private var disposable: Disposable? = null
    private var wifiManager: WifiManager? = null
    private var fileTransfer: FileTransfer? = null

    /**
     * Disposes the forwarding subscription before publishing None, so the finished caller stream
     * never receives the reset. None then lets the next start proceed. clearHotspot runs from Oreo
     * onward, onCleared only from Q onward.
     */
    private fun cleanUp() {
        if (VoltermanUtils.isOreoAndNewer) {
            fileTransfer?.clearHotspot()
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            fileTransfer?.onCleared()
        }
        fileTransfer = null
        foundOurNetwork = false
        scanInProgress = false
        compositeDisposable.clear()
        disposable?.apply { if (!isDisposed) dispose() }
        getContext()?.unregisterReceiver(wifiBroadcastReceiver)
        getContext()?.unbindService(voltermanServiceConnection)
        wifiManager = null
        // Free again for the next transfer.
        state.onNext(FileTransferProgress.None)
    }

    /**
     * Latched true by the first scan that lists the hotspot name. Later scan results are ignored
     * until cleanUp.
     */
    private var foundOurNetwork = false

    /**
     * Advances the connection from Wi-Fi events. Below Q it also receives scan results and
     * network-state changes; on Q and newer it receives only the Wi-Fi on/off state (see
     * enableWifi).
     */
    private val wifiBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.action?.let {

                when (it) {
                    WifiManager.WIFI_STATE_CHANGED_ACTION -> {
                        val wifiState = intent.extras?.getInt(WifiManager.EXTRA_WIFI_STATE)
                        if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
                            Log.d(TAG, "Wifi enabled")
                            val ssid = wifiManager?.connectionInfo?.ssid
                            // Already on the hotspot network: the transfer starts straight away at
                            // the DHCP gateway of that network.
                            if (ssid.isOurNetwork()) {
                                fileTransfer?.startTransfer(
                                    VoltermanUtils.intToIp(
                                        wifiManager!!.dhcpInfo!!.gateway
                                    )
                                )
                            } else {
                                // Otherwise it waits 3 seconds, then scans; the task runs once.
                                var timerTask: TimerTask? = null

                                val timer = Timer()
                                timerTask = object : TimerTask() {
                                    override fun run() {
                                        scanWifiNetworks()
                                        timerTask?.cancel()
                                    }
                                }
                                timer.schedule(timerTask, 3000)
                            }
                        } else {
                            Log.d(TAG, "Wifi not enabled yet")
                        }
                    }
                    WifiManager.SCAN_RESULTS_AVAILABLE_ACTION -> {
                        if (!foundOurNetwork) {
                            Log.d(TAG, "Wifi scan result")
                            wifiManager?.scanResults?.forEach { result ->
                                Log.d(TAG, "\t ${result.SSID}")
                                // ScanResult SSIDs carry no quotes, so the name is compared as it
                                // stands.
                                if (result.SSID == hotspotInfo?.name) {
                                    foundOurNetwork = true
                                }
                            }
                            // Clears the flag so the next retry can scan again.
                            scanInProgress = false

                            if (foundOurNetwork) {
                                Log.d(TAG, "Found our network")
                                connectToWifi()
                            } else {
                                Log.d(TAG, "Not found our network, trying again.")
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                                    var timerTask: TimerTask? = null

                                    val timer = Timer()
                                    timerTask = object : TimerTask() {
                                        override fun run() {
                                            scanWifiNetworks()
                                            timerTask?.cancel()
                                        }
                                    }
                                    timer.schedule(timerTask, 3000)
                                }
                            }
                        }
                    }
                    WifiManager.NETWORK_STATE_CHANGED_ACTION -> {
                        // Acts only while still Connecting. Because it publishes Connected,
                        // repeated connected broadcasts start the transfer at most once per
                        // Connecting phase.
                        if (state.value == FileTransferProgress.Connecting) {
                            val info =
                                intent.extras?.getParcelable<NetworkInfo>(WifiManager.EXTRA_NETWORK_INFO)
                            if (info != null && info.isConnected) {
                                val wifiInfo = wifiManager?.connectionInfo
                                wifiInfo?.apply {
                                    wifiManager?.dhcpInfo?.apply {
                                        Log.d(
                                            TAG,
                                            "Connected to $ssid - ${VoltermanUtils.intToIp(gateway)}"
                                        )
                                    }
                                }

                                if (wifiInfo?.ssid.isOurNetwork()) {
                                    Log.d(TAG, "Connected to volterman network")
                                    state.onNext(FileTransferProgress.Connected)
                                    fileTransfer?.startTransfer(VoltermanUtils.intToIp(wifiManager?.dhcpInfo!!.gateway))
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Registers the receiver before looking at Wi-Fi. WIFI_STATE_CHANGED_ACTION is a sticky
     * broadcast, so registering delivers the current state at once, and a radio that is already on
     * goes straight to the receiver's enabled branch.
     */
    private fun enableWifi() {
        getContext()?.let {
            Log.d(TAG, "Register wifi broadcast receiver.")
            val intentFilter = IntentFilter().apply {
                addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
                    addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                }
            }

            it.registerReceiver(wifiBroadcastReceiver, intentFilter)

            wifiManager = it.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            wifiManager?.apply {
                if (isWifiEnabled) {
                    Log.d(TAG, "Wifi is enable.")
                } else {
                    Log.d(TAG, "Enabling WIFI ...")
                    fileTransfer?.enableWifi(this)
                }
            }
        }
    }

    /**
     * Runs once the service is bound. It records whether the hotspot was on, then acts on the
     * hotspot info that loadHotspotInfo asks for.
     */
    private fun serviceBond() {
        isHotspotAlreadyOn = VoltermanRepository.instance.isHotspotEnabled()

        // The repository replays its last hotspot info at once, before this subscription is added
        // (and could be cleared): only that first answer is taken, so the hotspot toggles once.
        compositeDisposable.add(
            VoltermanRepository.instance.hotspotInfo.take(1)
                .subscribe({
                    hotspotInfo = it
                    if (isHotspotAlreadyOn) {
                        enableWifi()
                    } else {
                        Log.d(TAG, "Toggling hotspot ...")
                        // Drops the take(1) subscription before turnOnHotspot adds its own to the
                        // same container.
                        compositeDisposable.clear()
                        turnOnHotspot()
                    }
                }, {
                    Log.e(TAG, "hotspotInfo", it)
                })
        )

        Log.d(TAG, "Loading hotspot info ...")
        voltermanService?.loadHotspotInfo()

        Log.d(TAG, "Hotspot already on: $isHotspotAlreadyOn")
    }


    /**
     * Subscribes to the device state before toggling, so the change is not missed. The first state
     * with the hotspot enabled calls enableWifi and then clears this subscription, so Wi-Fi is
     * enabled only once.
     */
    private fun turnOnHotspot() {
        compositeDisposable
            .add(
                VoltermanRepository
                    .instance
                    .deviceState
                    .subscribe({
                        if (it.isHotspotEnabled) {
                            Log.d(TAG, "Hotspot toggled.")
                            enableWifi()
                            compositeDisposable.clear()
                        }
                    }, {
                        Log.e(TAG, "deviceState", it)
                    })
            )

        voltermanService?.toggleHotspotMode()
    }

    /**
     * The context is held weakly, so this object does not keep the caller's context alive. Once it
     * has been collected, every step that needs it is skipped.
     */
    private fun getContext(): Context? = weakContext?.get()

    // The connected SSID is reported wrapped in double quotes.
    private fun String?.isOurNetwork(): Boolean {
        // A null SSID never matches. With a hotspot named Hub, the check matches "\"Hub\"". With
        // no hotspot info, the target is the text null in quotes.
        return this == "\"${hotspotInfo?.name}\""
    }

    /**
     * Bound in start and unbound in cleanUp. Losing the service clears the reference, so later
     * service calls do nothing.
     */
    private val voltermanServiceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            voltermanService = (service as VoltermanService.Binder).service
            Log.d(TAG, "Volterman service bond.")
            serviceBond()
        }

        override fun onServiceDisconnected(name: ComponentName) {
            voltermanService = null
        }
    }

    /**
     * When another transfer holds the state, the new caller first gets AnotherProcess. The running
     * transfer is then stopped, and its cleanUp sets None. The new transfer starts 2 seconds later
     * on a Timer thread, without the state being checked again.
     */
    private fun checkCurrentState(
        emitter: ObservableEmitter<FileTransferProgress>,
        doWhenFree: () -> Unit
    ) {
        Log.d(TAG, "Checking current state.")

        state.value?.let {
            if (it == FileTransferProgress.None) {
                doWhenFree()
            } else {
                Log.d(TAG, "Another process already working.")
                emitter.onNext(FileTransferProgress.AnotherProcess)
                stop()
                Timer()
                    .schedule(object : TimerTask() {
                        override fun run() {
                            doWhenFree()
                        }
                    }, 2000)
            }
        }
    }
}

/**
 * Maps two status strings to exception objects. Each key always yields the same shared instance,
 * created when this file's top-level values are first initialized.
 */
val firmwareExceptions = hashMapOf<String, VoltermanException>().apply {
    put("wrongFileSize", FirmwareUpgradeWrongSha1Exception())
    put("notOk", FirmwareUpgradeNotOkException())
}
