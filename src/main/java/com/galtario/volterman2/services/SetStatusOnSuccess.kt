/*
 * Success consumer for the status report: unlike the Boolean chains, it forwards the ApkResponse
 * itself, then completes the emitter.
 */
package com.galtario.volterman2.services

import com.galtario.volterman2.services.responses.ApkResponse

import io.reactivex.ObservableEmitter
import io.reactivex.functions.Consumer

internal class SetStatusOnSuccess constructor(private val subscriber: ObservableEmitter<ApkResponse>) : Consumer<ApkResponse> {
    @Throws(Exception::class)
    override fun accept(response: ApkResponse) {
        subscriber.onNext(response)
        subscriber.onComplete()
    }

}
