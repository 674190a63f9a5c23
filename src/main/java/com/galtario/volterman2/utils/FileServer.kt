/*
 * Finds the selected device over Bluetooth LE, connects to it, reads its current-state
 * characteristic and reports a StateResponse through a single Observable. Control runs from
 * toggleFileServer to scanDevice, connectToDevice and checkHotspotState. From there it goes either
 * to toggleHotspot, which loops back to checkHotspotState, or to the private toggleFileServer
 * overload. Every nested subscription goes into one shared CompositeDisposable, and each terminal
 * branch clears it, which tears down the scan and the connection together. The foundDevice flag is
 * shared by the scan callback and the 10-second timeout, so only the first match connects and the
 * timeout does nothing once a device is found.
 */
package com.galtario.volterman2.utils

import android.content.Context
import android.os.ParcelUuid
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.polidea.rxandroidble2.RxBleClient
import com.polidea.rxandroidble2.RxBleConnection
import com.polidea.rxandroidble2.RxBleDevice
import com.polidea.rxandroidble2.exceptions.BleAlreadyConnectedException
import com.polidea.rxandroidble2.scan.ScanFilter
import com.polidea.rxandroidble2.scan.ScanSettings
import com.galtario.volterman2.model.DeviceModel
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.disposables.CompositeDisposable
import java.util.Timer
import java.util.TimerTask

class FileServer(val context: Context, private val selectedDevice: DeviceModel) {

    private val compositeDisposable = CompositeDisposable()
    private val rxBleClient: RxBleClient = RxBleClient.create(context)

    private val scanSettings = ScanSettings.Builder()
        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
        .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
        .build()
    /**
     * The scan matches only advertisers of the service UUID from selectedDevice, so the first
     * result is taken as the wanted device.
     */
    private val scanFilter = ScanFilter.Builder()
        .setServiceUuid(ParcelUuid.fromString(selectedDevice.uuid))
        .build()
    /**
     * Set by the first scan match and read by the timeout; it is reset only on the
     * already-connected retry path.
     */
    private var foundDevice = false

    fun toggleFileServer(): Observable<StateResponse> {
        // The two error states end the emitter at once and READY scans immediately. Any other
        // state falls through and waits for a later READY from observeStateChanges.
        return Observable.create { emitter ->

            when (rxBleClient.state) {
                RxBleClient.State.LOCATION_SERVICES_NOT_ENABLED -> {
                    emitter.tryOnError(LocationServiceOffException())
                    return@create
                }

                RxBleClient.State.LOCATION_PERMISSION_NOT_GRANTED -> {
                    emitter.tryOnError(LocationPermissionException())
                    return@create
                }

                RxBleClient.State.READY -> {
                    scanDevice(emitter)
                    return@create
                }
                else -> {
                    // start scan devices only when state is READY
                }
            }

            // Every READY emission calls scanDevice again. This subscription sits in the same
            // disposable set, so clearing the set also stops the waiting.
            compositeDisposable.add(rxBleClient.observeStateChanges().subscribe {
                when (it) {
                    RxBleClient.State.READY -> scanDevice(emitter)
                    else -> {
                        // start scan devices only when state is READY
                    }
                }
            })
        }
    }

    private fun scanDevice(emitter: ObservableEmitter<StateResponse>) {
        // The timer is not cancelled on success; when it fires after a match, foundDevice is true
        // and it does nothing. tryOnError is used so that a timeout after the emitter has already
        // terminated is not thrown.
        Timer().schedule(object : TimerTask() {
            override fun run() {
                if (!foundDevice) {
                    emitter.tryOnError(DeviceNotFound())
                    compositeDisposable.clear()
                }
            }
        }, 10 * 1000)
        compositeDisposable.add(rxBleClient.scanBleDevices(scanSettings, scanFilter)
            .subscribe(
                { signal ->
                    if (!foundDevice) {
                        // The flag is set before connecting, so further advertisements arriving
                        // from the same scan while the connection is pending are ignored.
                        foundDevice = true
                        connectToDevice(signal.bleDevice, emitter)
                    }
                },
                { throwable: Throwable ->
                    emitter.tryOnError(throwable)
                    compositeDisposable.clear()
                }))
    }

    private fun connectToDevice(bleDevice: RxBleDevice, emitter: ObservableEmitter<StateResponse>) {
        // Passing false asks for a direct connection rather than waiting for the device to show up
        // in the background.
        compositeDisposable.add(bleDevice.establishConnection(false)
            .subscribe(
                { rxBleConnection: RxBleConnection ->
                    checkHotspotState(rxBleConnection, emitter)
                },
                { throwable: Throwable ->
                    if (throwable is BleAlreadyConnectedException) {
                        // Calling clear rather than dispose keeps the set usable, so the rescan
                        // below can add its subscriptions to it.
                        compositeDisposable.clear()
                        // allow the new scan to connect again
                        foundDevice = false
                        scanDevice(emitter)
                    } else {
                        emitter.tryOnError(throwable)
                        compositeDisposable.clear()
                    }
                }))
    }

    private fun checkHotspotState(
        bleConnection: RxBleConnection,
        emitter: ObservableEmitter<StateResponse>
    ) {
        // The characteristic read is chained inside the MTU success callback, so it starts only
        // after the MTU request of 120 completes.
        compositeDisposable.add(bleConnection.requestMtu(120)
            .subscribe({
                compositeDisposable.add(bleConnection.readCharacteristic(selectedDevice.getCurrentStateUUID())
                    .map { String(it) }
                    .map {
                        // Bytes after the first closing brace are dropped. For example,
                        // {"hotspot":"0"} followed by trailing bytes becomes just {"hotspot":"0"},
                        // so the state is expected as JSON without nested objects.
                        val indexOf = it.indexOf('}')
                        it.substring(0, indexOf + 1)
                    }
                    .map {
                        Gson().fromJson(it, DeviceVersionChecker.CurrentState::class.java)
                    }
                    .subscribe({ currentState ->
                        when {
                            // Hotspot is checked before the file server. Reading the hotspot
                            // characteristic re-reads the state, so this branch repeats until
                            // hotspot is no longer "1".
                            currentState.hotspot == "1" -> {
                                toggleHotspot(bleConnection, emitter)
                            }
                            currentState.fileServer == "1" -> {
                                toggleFileServer(bleConnection, emitter)
                            }
                            else -> {
                                // When neither flag is "1", state 2 is emitted without reading any
                                // further characteristic.
                                emitter.onNext(StateResponse(2))
                                emitter.onComplete()
                                compositeDisposable.clear()
                            }
                        }
                    }, {
                        emitter.tryOnError(it)
                        compositeDisposable.clear()
                    }))
            }, {
                emitter.tryOnError(it)
                compositeDisposable.clear()
            }))
    }

    private fun toggleHotspot(
        bleConnection: RxBleConnection,
        emitter: ObservableEmitter<StateResponse>
    ) {
        compositeDisposable.add(bleConnection.readCharacteristic(selectedDevice.getHotspotUUID())
            .subscribe({
                // This loops back to re-read the current state instead of emitting, so the final
                // result comes from either the fallback or the file-server read.
                checkHotspotState(bleConnection, emitter)
            }, {
                emitter.tryOnError(it)
                compositeDisposable.clear()
            }))
    }

    private fun toggleFileServer(
        bleConnection: RxBleConnection,
        emitter: ObservableEmitter<StateResponse>
    ) {
        compositeDisposable.add(bleConnection.readCharacteristic(selectedDevice.getFileServerUUID())
            .subscribe({
                val jsonString = String(it)
                // The characteristic value is parsed directly as JSON with a state field, without
                // the brace trimming used for the current-state read.
                val response = Gson().fromJson(jsonString, StateResponse::class.java)
                emitter.onNext(response)
                emitter.onComplete()
                compositeDisposable.clear()
            }, {
                emitter.tryOnError(it)
                compositeDisposable.clear()
            }))
    }

    /**
     * Maps the JSON key state; it holds both the parsed file-server reply and the fallback value
     * 2.
     */
    data class StateResponse(@SerializedName("state") val state: Int)


    /**
     * As an inner class, each instance holds a reference to its FileServer; the 10-second timeout
     * is the only place that raises it.
     */
    inner class DeviceNotFound : Exception()
}
