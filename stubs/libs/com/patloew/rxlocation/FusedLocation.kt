// Stand-in for RxLocation's FusedLocation (com.patloew.rxlocation): see RxLocation.kt. Only the
// members the app calls. Positions come from the platform LocationManager: the last known location
// is the newest of all providers', and updates listen to the passive provider, which hears every
// provider's fixes, as the fused provider merges them.
package com.patloew.rxlocation

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.location.LocationRequest
import io.reactivex.Maybe
import io.reactivex.Observable

@SuppressLint("MissingPermission")
class FusedLocation internal constructor(private val context: Context) {
    private val locationManager: LocationManager
        get() = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    fun lastLocation(): Maybe<Location> = Maybe.fromCallable<Location> { newestKnownLocation() }

    /** The newest known position first (the fused provider's cached fix), then every new fix. */
    fun updates(locationRequest: LocationRequest): Observable<Location> = Observable.create { emitter ->
        val manager = locationManager
        val listener = LocationListener { emitter.onNext(it) }
        newestKnownLocation()?.let { emitter.onNext(it) }
        manager.requestLocationUpdates(
            LocationManager.PASSIVE_PROVIDER, locationRequest.interval, 0f, listener, Looper.getMainLooper()
        )
        emitter.setCancellable { manager.removeUpdates(listener) }
    }

    private fun newestKnownLocation(): Location? = locationManager.let { manager ->
        manager.allProviders.mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
    }
}
