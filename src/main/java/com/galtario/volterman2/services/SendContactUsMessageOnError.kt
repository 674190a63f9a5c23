/*
 * Error consumer for the contact-us chain: any failure is passed through the service's
 * handleErrors, and the throwable it returns ends the caller's emitter with an error.
 */
package com.galtario.volterman2.services

import io.reactivex.ObservableEmitter
import io.reactivex.functions.Consumer

internal class SendContactUsMessageOnError constructor(private val source: SendContactUsMessageSource, private val subscriber: ObservableEmitter<Boolean>) : Consumer<Throwable> {
    @Throws(Exception::class)
    override fun accept(e: Throwable) {
        subscriber.onError(source.service.handleErrors(e))
    }

}
