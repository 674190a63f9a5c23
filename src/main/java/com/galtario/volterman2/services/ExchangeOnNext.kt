/*
 * Emits the single exchange response and then completes the emitter, so each exchange Observable
 * ends after one value.
 */
package com.galtario.volterman2.services

import com.galtario.volterman2.services.responses.ExchangeResponse

import io.reactivex.ObservableEmitter
import io.reactivex.functions.Consumer

internal class ExchangeOnNext(
    private val subscriber: ObservableEmitter<ExchangeResponse>
) : Consumer<ExchangeResponse> {
    override fun accept(response: ExchangeResponse) {
        subscriber.onNext(response)
        subscriber.onComplete()
    }
}
