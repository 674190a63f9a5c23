/*
 * Forwards any failure of the payment history pipeline to the caller's emitter, where it ends the
 * stream.
 */
package com.galtario.volterman2.services

import com.galtario.volterman2.model.PaymentHistoryModel
import io.reactivex.ObservableEmitter
import io.reactivex.functions.Consumer

class PaymentHistoryError(
    private val parent: PaymentHistorySubscribe,
    private val subscriber: ObservableEmitter<List<PaymentHistoryModel>>
) :
    Consumer<Throwable> {
    override fun accept(e: Throwable) {
        // The error emitted is the result of handleErrors for e.
        subscriber.onError(parent.service.handleErrors(e))
    }

}
