/*
 * Error consumer for the location upload: each failure is turned by the service's handleErrors
 * into the throwable that ends the caller's emitter.
 */
package com.galtario.volterman2.services

import io.reactivex.ObservableEmitter
import io.reactivex.functions.Consumer

internal class SendPhoneLocationToServerOnError constructor(private val source: SendPhoneLocationToServerSource, private val subscriber: ObservableEmitter<Boolean>) : Consumer<Throwable> {
    @Throws(Exception::class)
    override fun accept(e: Throwable) {
        subscriber.onError(source.service.handleErrors(e))
    }

}
