/*
 * Passes any failure of the send-command pipeline through handleErrors and emits the result as the
 * emitter's error.
 */
package com.galtario.volterman2.services

import io.reactivex.ObservableEmitter
import io.reactivex.functions.Consumer

class SendCommandError(
    private val parent: SendCommandSubscribe,
    private val subscriber: ObservableEmitter<Boolean>
) :
    Consumer<Throwable> {
    override fun accept(e: Throwable) {
        subscriber.onError(parent.service.handleErrors(e))
    }

}
