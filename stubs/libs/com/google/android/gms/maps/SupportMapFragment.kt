// Stand-in for Google Maps' SupportMapFragment (play-services-maps): the real map needs Google Play
// services, which this host does not have, so its onMapReady never comes. This class and the other
// map stand-ins in this folder (GoogleMap, UiSettings, CameraUpdate, CameraUpdateFactory and, in
// model/, Marker, Polyline, BitmapDescriptor, BitmapDescriptorFactory) replace the AAR's classes of
// the same names on the class path; the AAR's plain value classes (LatLng, LatLngBounds,
// MarkerOptions, PolylineOptions, CameraPosition, Dash, Gap) stay in use. Only the members the app
// calls. The fragment's view is the map: it keeps markers, polylines and the camera position and
// draws them on a plain ground; getMapAsync calls onMapReady on the main thread.
package com.google.android.gms.maps

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

class SupportMapFragment : Fragment() {
    private var map: GoogleMap? = null

    private fun map(): GoogleMap = map ?: GoogleMap(requireContext()).also { map = it }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        map().view.also { (it.parent as ViewGroup?)?.removeView(it) }

    fun getMapAsync(callback: OnMapReadyCallback) {
        val map = map()
        Handler(Looper.getMainLooper()).post { callback.onMapReady(map) }
    }
}
