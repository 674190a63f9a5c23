package com.galtario.volterman2.services.responses

import com.google.gson.annotations.SerializedName

/**
 * The "location" object of LocationResponse.
 */
data class LocationData(
    @SerializedName("latitude") var latitude: Double,
    @SerializedName("longitude") var longitude: Double
)
