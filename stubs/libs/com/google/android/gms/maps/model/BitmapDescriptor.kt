// Stand-in for Google Maps' BitmapDescriptor (play-services-maps): see ../SupportMapFragment.kt.
// The drawable resource a marker shows.
package com.google.android.gms.maps.model

import androidx.annotation.DrawableRes

class BitmapDescriptor internal constructor(@DrawableRes internal val resourceId: Int)
