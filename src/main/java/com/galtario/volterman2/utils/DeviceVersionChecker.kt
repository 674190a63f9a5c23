/*
 * Reads a JSON status record from a Bluetooth LE device that advertises the selected device's
 * service UUID, and emits it as one DeviceStatusModel. getDeviceVersionCode checks the client
 * state and calls scanDevice, either at once or after the state becomes READY. scanDevice starts a
 * filtered scan with a 10-second timeout, and its first match goes to connectToDevice.
 * readVersionCode then requests the MTU, reads the characteristic, parses it, emits the result and
 * completes. The foundDevice flag and compositeDisposable are shared by every step, and clearing
 * the disposable ends the scan, the connection and the reads together.
 */
package com.galtario.volterman2.utils

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.os.ParcelUuid

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.polidea.rxandroidble2.RxBleClient
import com.polidea.rxandroidble2.RxBleConnection
import com.polidea.rxandroidble2.RxBleDevice
import com.polidea.rxandroidble2.exceptions.BleAlreadyConnectedException
import com.polidea.rxandroidble2.exceptions.BleScanException
import com.polidea.rxandroidble2.scan.ScanFilter
import com.polidea.rxandroidble2.scan.ScanSettings
import com.galtario.volterman2.model.DeviceModel
import com.galtario.volterman2.model.DeviceStatusModel

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.disposables.CompositeDisposable

import java.util.Timer
import java.util.TimerTask

class DeviceVersionChecker constructor(val context: Context, internal val selectedDevice: DeviceModel) {
    /**
     * Set by the first scan result and read by the timeout task. It is reset only on an
     * already-connected retry, so later scan results are ignored.
     */
    private var foundDevice = false
    /**
     * Holds the state listener, scan, connection and read subscriptions, so a single clear() stops
     * all of them.
     */
    internal val compositeDisposable = CompositeDisposable()
    internal val rxBleClient: RxBleClient = RxBleClient.create(context)
    private val scanSettings = ScanSettings.Builder()
        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
        .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
        .build()

    /**
     * Only devices advertising this service UUID are reported. ParcelUuid.fromString throws if
     * uuid is not a valid UUID string.
     */
    private val scanFilter = ScanFilter.Builder()
        .setServiceUuid(ParcelUuid.fromString(selectedDevice.uuid))
        .build()

    /**
     * Observable.create runs this block again for each subscriber, so each subscription repeats
     * the state check.
     */
    fun getDeviceVersionCode(): Observable<DeviceStatusModel> {
        return Observable.create<DeviceStatusModel> {
            when (rxBleClient.state) {
                RxBleClient.State.LOCATION_SERVICES_NOT_ENABLED -> {
                    // Location problems end the stream with an error and no scan is started.
                    it.tryOnError(LocationServiceOffException())
                    return@create
                }
                RxBleClient.State.LOCATION_PERMISSION_NOT_GRANTED -> {
                    it.tryOnError(LocationPermissionException())
                    return@create
                }
                RxBleClient.State.READY -> {
                    scanDevice(it)
                }
                else -> {
                    // For any other state, the code waits and starts a scan each time the client
                    // reports READY, using this same emitter.
                    compositeDisposable.add(
                        rxBleClient.observeStateChanges()
                            .subscribe { state -> if (state == RxBleClient.State.READY) scanDevice(it) })
                }
            }
        }
    }

    inner class DeviceNotFound : Exception()

    internal fun scanDevice(emitter: ObservableEmitter<DeviceStatusModel>) {
        /**
         * Runs once after 10000 ms. If no scan result has arrived by then, it errors the emitter
         * and clears every subscription, which also stops the scan.
         */
        Timer().schedule(object : TimerTask() {
            override fun run() {
                if (!foundDevice) {
                    emitter.onError(DeviceNotFound())
                    compositeDisposable.clear()
                }
            }
        }, 10000)

        compositeDisposable.add(
            rxBleClient.scanBleDevices(scanSettings, scanFilter)
                .subscribe({
                    if (!foundDevice) {
                        foundDevice = true
                        connectToDevice(it.bleDevice, emitter)
                    }
                }, {
                    // Restart the Bluetooth adapter when the scan fails because it could not register
                    if (it is BleScanException && it.reason == BleScanException.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED) {
                        val adapter = BluetoothAdapter.getDefaultAdapter()
                        adapter.disable()
                        adapter.enable()
                    }
                    // The error is still passed on after the adapter restart, so the caller sees
                    // the scan failure.
                    emitter.tryOnError(it)
                })
        )
    }

    private fun connectToDevice(
        bleDevice: RxBleDevice,
        emitter: ObservableEmitter<DeviceStatusModel>
    ) {
        // Passing false asks for a direct connection rather than auto-connect.
        compositeDisposable.add(
            bleDevice.establishConnection(false)
                .subscribe(
                    {
                        readVersionCode(it, emitter)
                    },
                    {
                        // An existing connection drops all subscriptions and starts a new scan on
                        // the same emitter, whose first result connects again.
                        if (it is BleAlreadyConnectedException) {
                            compositeDisposable.clear()
                            foundDevice = false
                            scanDevice(emitter)
                        } else emitter.tryOnError(it)
                    }
                )
        )
    }

    /**
     * Gson fills these fields from the keys code, version, hotspot and fileServer. Only code and
     * version are passed on.
     */
    data class CurrentState(
        @SerializedName("code")
        val code: String,
        @SerializedName("version")
        val version: String,
        @SerializedName("hotspot")
        val hotspot: String,
        @SerializedName("fileServer")
        val fileServer: String
    )


    private fun readVersionCode(
        bleConnection: RxBleConnection,
        emitter: ObservableEmitter<DeviceStatusModel>
    ) {

        /**
         * The characteristic is read only after the MTU request succeeds. A failed request errors
         * the emitter without reading.
         */
        compositeDisposable.add(bleConnection.requestMtu(120)
            .subscribe({ newMtu ->
                compositeDisposable.add(
                    bleConnection
                        .readCharacteristic(selectedDevice.getCurrentStateUUID())
                        .map { String(bytes = it) }
                        .map {
                            // Keeps the text up to and including the first '}'. For example,
                            // {"code":"3"}xyz becomes {"code":"3"}. If there is no '}', indexOf
                            // returns -1 and the result is empty.
                            it.substring(0, it.indexOf('}') + 1)
                        }
                        .map {
                            Gson().fromJson(it, CurrentState::class.java)
                        }
                        .subscribe({
                            // The code arrives as text and is converted here. For example, "12"
                            // becomes 12.
                            val code = it.code.toInt()
                            val version = it.version


                            emitter.onNext(
                                DeviceStatusModel(
                                    code,
                                    version
                                )
                            )
                            // Exactly one item is emitted before completion. Clearing afterwards
                            // disposes the connection subscription, which closes the link.
                            emitter.onComplete()
                            compositeDisposable.clear()
                        }, {
                            emitter.tryOnError(it)
                        })
                )
            }, {
                emitter.tryOnError(it)
            }))
    }

    fun dispose() {
    }

}
