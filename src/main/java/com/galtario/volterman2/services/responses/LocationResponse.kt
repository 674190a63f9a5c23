/*
 * Only createdAt and location carry explicit JSON names; the other fields bind by their Kotlin
 * property names.
 */
package com.galtario.volterman2.services.responses

import com.google.gson.annotations.SerializedName

data class LocationResponse(
    @SerializedName("createdAt") var createdAt: String,
    @SerializedName("location") var location: LocationData,
    var date: String,
    var time: String,
    var distance:Long=61L,
    var address:String,
    var currentDate:String="",
)
