/*
 * Holds a device location: two address lines, coordinates, date text and a changeable
 * last-location flag.
 */
package com.galtario.volterman2.model

import com.google.android.gms.maps.model.LatLng

data class DeviceLocationModel(
    val address: String,
    val address2: String,
    val latLng: LatLng,
    val currentDate: String,
    var isLastLocation: Boolean
) {
    /**
     * Gives latitude and longitude joined by a comma with no space.
     */
    fun getLatLngString(): String = "${latLng.latitude},${latLng.longitude}"
}
