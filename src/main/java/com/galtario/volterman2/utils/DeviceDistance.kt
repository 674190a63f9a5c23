package com.galtario.volterman2.utils

import android.content.Context
import android.os.ParcelUuid
import com.polidea.rxandroidble2.RxBleClient
import com.polidea.rxandroidble2.scan.ScanFilter
import com.polidea.rxandroidble2.scan.ScanSettings
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.disposables.CompositeDisposable
import kotlin.math.pow

class DeviceDistance(context: Context) {

    private val compositeDisposable = CompositeDisposable()
    private val rxBleClient = RxBleClient.create(context)
    private val scanSettings = ScanSettings.Builder()
        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
        .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
        .build()
    /**
     * This throws at construction if no device is selected.
     */
    private val scanFilter =
        ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(VoltermanUtils.getSelectedDevice(context)!!.uuid)).build()

    /**
     * @return Observable when distance from device will be emitted on subscription
     * or when error occurs.
     * It might be error with bluetooth state or rx ble exception received
     * while scanning device nearby
     */
    fun getDeviceDistance(): Observable<Double> = Observable.create<Double> { emitter ->
        // listen for bluetooth state changes global
        when (rxBleClient.state) {
            RxBleClient.State.READY -> scanDevice(emitter)
            RxBleClient.State.LOCATION_SERVICES_NOT_ENABLED -> emitter.tryOnError(LocationServiceOffException())
            else -> {
                // States other than READY are ignored, so the emitter stays open until Bluetooth
                // becomes ready.
                compositeDisposable.add(rxBleClient.observeStateChanges().subscribe {
                    when (it) {
                        RxBleClient.State.READY -> scanDevice(emitter)
                        else -> {}
                    }
                })
            }
        }

    }

    /**
     * Scans nearby devices by service filter
     * from the first found device with service
     * emits approximate distance
     */
    private fun scanDevice(emitter: ObservableEmitter<Double>) {
        compositeDisposable.add(rxBleClient.scanBleDevices(scanSettings, scanFilter)
            .subscribe({
                emitter.onNext(distanceFromRssi(it.rssi))
                // Only the first matching advertisement is used, so each subscription emits
                // exactly one distance and then completes; clearing then stops the scan.
                emitter.onComplete()
                compositeDisposable.clear()
            }, {
                emitter.tryOnError(it)
            }))
    }


    // Estimates distance from RSSI relative to a -59 dBm reference; -1.0 when RSSI is unknown
    private fun distanceFromRssi(rssi: Int): Double {
        // An RSSI of 0 means no reading, so callers must treat -1.0 as no estimate.
        if (rssi == 0) {
            return -1.0
        }
        // RSSI is negative, so the ratio is positive. At -59 dBm the ratio is 1.0, giving 0.89976
        // + 0.111 ≈ 1.01. At -30 dBm the ratio is about 0.51, giving about 0.0012.
        val ratio = rssi * 1.0 / -59
        return if (ratio < 1.0) {
            ratio.pow(10.0)
        } else {
            0.89976 * ratio.pow(7.7095) + 0.111
        }
    }

}
