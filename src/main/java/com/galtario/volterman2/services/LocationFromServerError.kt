/*
 * Forwards any failure of the location pipeline to the caller's emitter, where it ends the stream.
 */
package com.galtario.volterman2.services

import com.galtario.volterman2.services.responses.LocationResponse
import io.reactivex.ObservableEmitter
import io.reactivex.functions.Consumer

class LocationFromServerError(
    private val parent: LocationFromServerSubscribe,
    private val subscriber: ObservableEmitter<LocationResponse>
) :
    Consumer<Throwable> {
    override fun accept(e: Throwable) {
        // The error emitted is whatever handleErrors returns for e, not e itself.
        subscriber.onError(parent.service.handleErrors(e))
    }
}
