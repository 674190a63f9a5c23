/*
 * Sends any failure of the exchange chain to the emitter after passing it through the service's
 * handleErrors, so callers see the mapped error.
 */
package com.galtario.volterman2.services

import com.galtario.volterman2.services.responses.ExchangeResponse

import io.reactivex.ObservableEmitter
import io.reactivex.functions.Consumer

internal class ExchangeOnError(
    private val outer: ExchangeOnSubscribe,
    private val subscriber: ObservableEmitter<ExchangeResponse>
) : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        subscriber.onError(outer.service.handleErrors(e))
    }
}
