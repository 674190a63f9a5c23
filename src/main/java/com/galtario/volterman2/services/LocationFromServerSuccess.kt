/*
 * Emits the one location response to the caller and then completes, so a subscription yields at
 * most one value.
 */
package com.galtario.volterman2.services

import com.galtario.volterman2.services.responses.LocationResponse
import io.reactivex.ObservableEmitter
import io.reactivex.functions.Consumer

class LocationFromServerSuccess(private val subscriber: ObservableEmitter<LocationResponse>) :
    Consumer<LocationResponse> {
    override fun accept(response: LocationResponse) {
        subscriber.onNext(response)
        subscriber.onComplete()
    }
}
