package com.galtario.volterman2.bluetooth

import com.galtario.volterman2.model.DeviceStatusModel

class GetStatusResponse(private val data: String) {

    fun getDeviceStatus(): DeviceStatusModel {
        val params = data.split('|')
        val speed = params[0].toInt()
        val humidity = params[1]
        val battery = params[2].toInt()
        val temp = params[3].toInt()
        val airHumidity = params[4].toInt()
        val cameraOn = params[5].toInt()
        val alarmOn = params[6].toInt()
        val airplaneOn = params[7].toInt()

        return DeviceStatusModel(
            speed, humidity, battery, temp, airHumidity, cameraOn, alarmOn, airplaneOn
        )
    }
}
