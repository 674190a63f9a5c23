/*
 * Parses a '|'-separated reply such as "80|2|31" into level 80, state 2 and temperature 31, in
 * that order.
 */
package com.galtario.volterman2.bluetooth

import com.galtario.volterman2.model.BatteryInfoModel

class GetBatteryInfoResponse(private val data: String) {

    fun getBatteryInfo(): BatteryInfoModel {
        // Fewer than three fields throws IndexOutOfBoundsException, a non-numeric field throws
        // NumberFormatException, and extra fields are ignored.
        val params = data.split('|')
        val level = params[0].toInt()
        val state = params[1].toInt()
        val temp = params[2].toInt()

        return BatteryInfoModel(level, state, temp)
    }
}
