// Stand-in for Google Maps' CameraUpdate (play-services-maps): see SupportMapFragment.kt. The camera
// position a move leads to, worked out for the map it is applied to.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.CameraPosition

class CameraUpdate internal constructor(internal val positionFor: (GoogleMap) -> CameraPosition)
