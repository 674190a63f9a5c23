// Stand-in for Google Maps' BitmapDescriptorFactory (play-services-maps): see
// ../SupportMapFragment.kt. Only the members the app calls.
package com.google.android.gms.maps.model

import androidx.annotation.DrawableRes

object BitmapDescriptorFactory {
    @JvmStatic
    fun fromResource(@DrawableRes resourceId: Int): BitmapDescriptor = BitmapDescriptor(resourceId)
}
