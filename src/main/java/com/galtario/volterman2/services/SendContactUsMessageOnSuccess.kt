/*
 * Success consumer for the contact-us chain: the StatusResponse content is never read, so every
 * successful reply becomes a single true followed by completion of the caller's emitter.
 */
package com.galtario.volterman2.services

import com.galtario.volterman2.services.responses.StatusResponse

import io.reactivex.ObservableEmitter
import io.reactivex.functions.Consumer

internal class SendContactUsMessageOnSuccess constructor(private val subscriber: ObservableEmitter<Boolean>) : Consumer<StatusResponse> {
    @Throws(Exception::class)
    override fun accept(response: StatusResponse) {
        subscriber.onNext(true)
        subscriber.onComplete()
    }

}
