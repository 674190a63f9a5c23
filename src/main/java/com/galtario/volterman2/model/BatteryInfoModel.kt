/*
 * Gson-mapped battery snapshot: integer level, state and temperature read from JSON keys level,
 * state and temp.
 */
package com.galtario.volterman2.model

import com.google.gson.annotations.SerializedName

data class BatteryInfoModel(
    @SerializedName("level")
    val level: Int,
    @SerializedName("state")
    val state: Int,
    @SerializedName("temp")
    val temp: Int
)
