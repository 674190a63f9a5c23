/*
 * Unwraps the server response so callers receive only its payment history list. It then completes
 * the emitter after that one value.
 */
package com.galtario.volterman2.services

import com.galtario.volterman2.model.PaymentHistoryModel
import com.galtario.volterman2.services.responses.PaymentHistoryResponse
import io.reactivex.ObservableEmitter
import io.reactivex.functions.Consumer

class PaymentHistorySuccess(private val subscriber: ObservableEmitter<List<PaymentHistoryModel>>) :
    Consumer<PaymentHistoryResponse> {
    override fun accept(response: PaymentHistoryResponse) {
        subscriber.onNext(response.paymentHistoryList)
        subscriber.onComplete()
    }
}
