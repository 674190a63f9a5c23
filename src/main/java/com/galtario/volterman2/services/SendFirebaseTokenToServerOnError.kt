/*
 * Error consumer for the token upload: the throwable goes through the service's handleErrors, and
 * whatever that returns is emitted as the caller's error.
 */
package com.galtario.volterman2.services

import io.reactivex.ObservableEmitter
import io.reactivex.functions.Consumer

internal class SendFirebaseTokenToServerOnError constructor(private val source: SendFirebaseTokenToServerSource, private val subscriber: ObservableEmitter<Boolean>) : Consumer<Throwable> {
    @Throws(Exception::class)
    override fun accept(e: Throwable) {
        subscriber.onError(source.service.handleErrors(e))
    }

}
