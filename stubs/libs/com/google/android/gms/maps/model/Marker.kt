// Stand-in for Google Maps' Marker (play-services-maps): see ../SupportMapFragment.kt. Only the
// members the app calls: a marker of the map that can be moved.
package com.google.android.gms.maps.model

import com.google.android.gms.maps.GoogleMap

class Marker internal constructor(private val map: GoogleMap, options: MarkerOptions) {
    internal val icon: BitmapDescriptor? = options.icon

    var position: LatLng = options.position
        set(value) {
            field = value
            map.view.invalidate()
        }
}
