// Stand-in for Google Maps' CameraUpdateFactory (play-services-maps): see SupportMapFragment.kt.
// Only the members the app calls.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.min

object CameraUpdateFactory {
    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Float): CameraUpdate =
        CameraUpdate { map -> CameraPosition(latLng, zoom, map.cameraPosition.tilt, map.cameraPosition.bearing) }

    /** Centres [bounds] and takes the largest zoom that shows them inside [padding] pixels. */
    @JvmStatic
    fun newLatLngBounds(bounds: LatLngBounds, padding: Int): CameraUpdate = CameraUpdate { map ->
        val size = map.size()
        // Before layout, map.size() falls back to the screen size, so this update works on an
        // unmeasured map, while the library throws IllegalStateException.
        val worldPixels = GoogleMap.TILE_SIZE * map.density
        var lngSpan = GoogleMap.worldX(bounds.northeast.longitude) - GoogleMap.worldX(bounds.southwest.longitude)
        if (lngSpan < 0) lngSpan += 1f
        val latSpan = abs(GoogleMap.worldY(bounds.southwest.latitude) - GoogleMap.worldY(bounds.northeast.latitude))
        val zoomX = log2((size.x - 2 * padding) / worldPixels / lngSpan)
        val zoomY = log2((size.y - 2 * padding) / worldPixels / latSpan)
        val zoom = min(zoomX, zoomY).coerceIn(GoogleMap.MIN_ZOOM, GoogleMap.MAX_ZOOM)
        CameraPosition(bounds.center, zoom, 0f, 0f)
    }

    private fun log2(value: Float): Float = (ln(value.toDouble()) / ln(2.0)).toFloat()
}
