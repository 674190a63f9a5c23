// Stand-in for Google Maps' UiSettings (play-services-maps): see SupportMapFragment.kt. Only the
// members the app calls: the map's settings flags.
package com.google.android.gms.maps

class UiSettings internal constructor() {
    var isMapToolbarEnabled = true
    var isScrollGesturesEnabled = true
    var isZoomGesturesEnabled = true
    var isRotateGesturesEnabled = true
    var isTiltGesturesEnabled = true
}
