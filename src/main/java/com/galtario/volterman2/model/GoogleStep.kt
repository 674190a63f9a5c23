/*
 * A step's start and end points, which Gson maps from snake_case JSON keys.
 */
package com.galtario.volterman2.model

import com.google.gson.annotations.SerializedName

class GoogleStep(
    @SerializedName("start_location") val startLocation: GoogleLocation,
    @SerializedName("end_location") val endLocation: GoogleLocation,
) {
}
