/*
 * Chains a filtered scan, a connection and a characteristic read as nested subscriptions, all held
 * in one CompositeDisposable, so clearing it tears down whichever stage is running. getBatteryInfo
 * checks the BLE client state first: location services off or a missing permission end the stream
 * at once, while other non-ready states wait for READY. foundDevice lets only the first scan
 * result connect, and it tells the 10-second timer whether to give up. foundDevice is never set
 * back to false, so one instance serves a single lookup.
 */
package com.galtario.volterman2.utils

import android.content.Context
import android.os.ParcelUuid

import com.google.gson.Gson
import com.polidea.rxandroidble2.RxBleClient
import com.polidea.rxandroidble2.RxBleConnection
import com.polidea.rxandroidble2.RxBleDevice
import com.polidea.rxandroidble2.scan.ScanFilter
import com.polidea.rxandroidble2.scan.ScanSettings
import com.galtario.volterman2.model.BatteryInfoModel
import com.galtario.volterman2.model.DeviceModel

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.disposables.CompositeDisposable

import java.util.Timer
import java.util.TimerTask

/**
 * Scans for a device advertising selectedDevice.uuid, connects, reads its battery-info
 * characteristic (JSON {"level","state","temp"}), then emits one BatteryInfoModel and completes.
 */
class BatteryInfoChecker constructor(val context: Context, private val selectedDevice: DeviceModel) {
    private var foundDevice = false
    private val compositeDisposable = CompositeDisposable()
    private val rxBleClient: RxBleClient = RxBleClient.create(context)
    private val scanSettings = ScanSettings.Builder()
        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
        .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
        .build()

    private val scanFilter = ScanFilter.Builder()
        .setServiceUuid(ParcelUuid.fromString(selectedDevice.uuid))
        .build()

    fun getBatteryInfo(): Observable<BatteryInfoModel> {
        return Observable.create<BatteryInfoModel> {
            when (rxBleClient.state) {
                RxBleClient.State.LOCATION_SERVICES_NOT_ENABLED -> {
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
                    // Every later READY state calls scanDevice again with the same emitter. The
                    // state subscription stays in the disposable until the disposable is cleared.
                    compositeDisposable.add(
                        rxBleClient.observeStateChanges()
                            .subscribe { state -> if (state == RxBleClient.State.READY) scanDevice(it) })
                }
            }
        }
    }

    inner class DeviceNotFound : Exception()

    private fun scanDevice(emitter: ObservableEmitter<BatteryInfoModel>) {
        // No device found in 10 seconds: DeviceNotFound, and every subscription is dropped.
        Timer().schedule(object : TimerTask() {
            override fun run() {
                // Runs on the Timer's own thread. Once any scan result has arrived it does
                // nothing, even if connecting or reading later stalls.
                if (!foundDevice) {
                    emitter.tryOnError(DeviceNotFound())
                    compositeDisposable.clear()
                }
            }
        }, 10000)

        compositeDisposable.add(
            rxBleClient.scanBleDevices(scanSettings, scanFilter)
                .subscribe({
                    // CALLBACK_TYPE_ALL_MATCHES reports the device again on every advertisement,
                    // so this flag stops later results from opening a second connection.
                    if (!foundDevice) {
                        foundDevice = true
                        connectToDevice(it.bleDevice, emitter)
                    }
                }, {
                    emitter.tryOnError(it)
                })
        )
    }

    private fun connectToDevice(bleDevice: RxBleDevice, emitter: ObservableEmitter<BatteryInfoModel>) {
        // establishConnection(false) connects directly instead of waiting in autoConnect mode. The
        // link stays up as long as its subscription is not disposed.
        compositeDisposable.add(
            bleDevice.establishConnection(false)
                .subscribe({ readBatteryInfo(it, emitter) }, { emitter.tryOnError(it) })
        )
    }

    private fun readBatteryInfo(bleConnection: RxBleConnection, emitter: ObservableEmitter<BatteryInfoModel>) {
        // The value read is cut after its first '}', which drops any bytes that follow the JSON;
        // for {"level":80,"state":1,"temp":30} followed by padding, only the object is parsed.
        // With no '}' the string becomes empty, Gson returns null for it and the map step fails
        // into the error branch.
        compositeDisposable.add(bleConnection.requestMtu(120)
            .flatMap { bleConnection.readCharacteristic(selectedDevice.getBatteryInfoUUID()) }
            .map { String(bytes = it) }
            .map { it.substring(0, it.indexOf('}') + 1) }
            .map { Gson().fromJson(it, BatteryInfoModel::class.java) }
            .subscribe({
                emitter.onNext(it)
                emitter.onComplete()
                // Clearing after completion disposes the scan and the connection.
                compositeDisposable.clear()
            }, {
                emitter.tryOnError(it)
            }))
    }
}
