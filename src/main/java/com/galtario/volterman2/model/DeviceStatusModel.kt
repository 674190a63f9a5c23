/*
 * Holds a device status reply parsed by Gson, with Boolean getters that compare raw integer fields
 * against fixed codes.
 */
package com.galtario.volterman2.model

import com.google.gson.annotations.SerializedName

data class DeviceStatusModel(
    @SerializedName("code") val code: Int,
    @SerializedName("version") val version: String,
    @SerializedName("alarmMode") val alarmMode: Int? = null,
    @SerializedName("charger") val charger: Int? = null,
    @SerializedName("simpleMode") val simpleMode: Int? = null,
    @SerializedName("fileServer") val fileServer: Int? = null,
    @SerializedName("hotspot") val hotspot: Int? = null,
    @SerializedName("lostMode") val lostMode: Int? = null
) {
    /**
     * True only when simpleMode is exactly 2, so a missing field stays null and reads false.
     */
    val isAirplaneMode
        get() = simpleMode == 2

    val isLostModeEnabled
        get() = lostMode == 2

    /**
     * Unlike the other flags, which test for 2, charger is tested for 1.
     */
    val isChargerEnabled
        get() = charger == 1

    val isHotspotEnabled
        get() = hotspot == 2

    val isAlarmModeEnabled
        get() = alarmMode == 2
}
