/*
 * On each subscription this checks connectivity and maps a true result to the location request.
 * The outcome goes to the success or error consumer, and both of them feed the given emitter.
 */
package com.galtario.volterman2.services

import android.content.Context
import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork
import com.galtario.volterman2.services.responses.LocationResponse
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.schedulers.Schedulers

class LocationFromServerSubscribe(
    val service: VoltermanPrivateService,
    val context: Context
) :
    ObservableOnSubscribe<LocationResponse> {


    override fun subscribe(subscriber: ObservableEmitter<LocationResponse>) {
        // Work starts on the io scheduler and no observeOn follows, so the consumers are not moved
        // to the main thread.
        ReactiveNetwork.checkInternetConnectivity()
            .flatMap(LocationFromServerMapper(this))
            .subscribeOn(Schedulers.io())
            .subscribe(
                LocationFromServerSuccess(subscriber),
                LocationFromServerError(this, subscriber)
            )
    }
}
