/*
 * Splits a '|'-separated status reply into eight positional fields and builds a DeviceStatusModel
 * from them in that order. Every field except the second must parse as an integer, or toInt throws
 * NumberFormatException. A reply with fewer than eight fields throws IndexOutOfBoundsException.
 */
package com.galtario.volterman2.bluetooth

import com.galtario.volterman2.model.DeviceStatusModel

class GetStatusResponse(private val data: String) {

    fun getDeviceStatus(): DeviceStatusModel {
        val params = data.split('|')
        val code = params[0].toInt()
        // The version stays as text, so a value such as "1.2.0" passes through unchanged.
        val version = params[1]
        val alarmMode = params[2].toInt()
        val charger = params[3].toInt()
        val simpleMode = params[4].toInt()
        val fileServer = params[5].toInt()
        val hotspot = params[6].toInt()
        val lostMode = params[7].toInt()

        return DeviceStatusModel(
            code, version, alarmMode, charger, simpleMode, fileServer, hotspot, lostMode
        )
    }
}
