// Stand-in for Google Maps' Polyline (play-services-maps): see ../SupportMapFragment.kt. Only the
// members the app calls: a line of the map that can be removed.
package com.google.android.gms.maps.model

import com.google.android.gms.maps.GoogleMap

class Polyline internal constructor(private val map: GoogleMap, internal val options: PolylineOptions) {
    fun remove() {
        map.remove(this)
    }
}
