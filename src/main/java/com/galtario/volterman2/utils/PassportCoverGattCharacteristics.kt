/*
 * Three GATT characteristic UUIDs kept as strings, which must be parsed into UUID objects before
 * Android's Bluetooth APIs can use them.
 */
package com.galtario.volterman2.utils

interface PassportCoverGattCharacteristics {

    companion object {
        const val ALERT_NOTIFY = "0000ffe1-0000-1000-8000-00805f9b34fb"
        const val READ_BATTERY_INFO = "00002a19-0000-1000-8000-00805f9b34fb"
        const val ALERT_WRITE = "00002a06-0000-1000-8000-00805f9b34fb"
    }
}
