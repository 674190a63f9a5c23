/*
 * Map position of latitude, longitude and zoom, read by Gson from the same-named JSON keys.
 */
package com.galtario.volterman2.model

import com.google.gson.annotations.SerializedName

data class PositionModel(
    @SerializedName("latitude") val latitude: Double,
    @SerializedName("longitude") val longitude: Double,
    @SerializedName("zoom") val zoom: Float
)
