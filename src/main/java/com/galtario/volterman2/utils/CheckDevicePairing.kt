package com.galtario.volterman2.utils

import android.app.Application
import android.bluetooth.BluetoothManager
import android.content.Context

import com.galtario.volterman2.model.DeviceModel

import io.reactivex.Single

/**
 * Tells whether the device is among the phone's bonded Bluetooth devices (matched by MAC
 * address, as BluetoothWalletService picks it).
 */
class CheckDevicePairing(private val application: Application) {
    fun isDevicePaired(device: DeviceModel): Single<Boolean> {
        return Single.fromCallable {
            (application.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter?.bondedDevices
                ?.any { it.address == device.macAddress } ?: false
        }
    }
}
