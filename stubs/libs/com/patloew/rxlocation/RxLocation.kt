// Stand-in for RxLocation (com.patloew.rxlocation): the real location() and settings() go through
// Google Play services, which this host does not have, so they never give a position. This class,
// FusedLocation and LocationSettings replace the AAR's classes of the same names on the class path;
// geocoding() stays the AAR's Geocoding (the platform Geocoder). Only the members the app calls.
// location() reads the platform LocationManager, so a run sets the phone position with
// shadowOf(locationManager).simulateLocation(location) (it becomes the last known location and
// reaches running updates).
package com.patloew.rxlocation

import android.content.Context

class RxLocation(context: Context) {
    private val context: Context = context.applicationContext ?: context

    fun location(): FusedLocation = FusedLocation(context)

    fun settings(): LocationSettings = LocationSettings(context)

    fun geocoding(): Geocoding = Geocoding(context)
}
