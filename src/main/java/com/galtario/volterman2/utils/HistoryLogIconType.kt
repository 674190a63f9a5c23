/*
 * Plain Int codes from 0 to 2 name the icon kind that a HistoryLog entry is created with.
 */
package com.galtario.volterman2.utils

interface HistoryLogIconType {
    companion object {
        const val Bluetooth = 0
        const val Location = 1
        const val LowBattery = 2
    }
}
