/*
 * Maps the connectivity result to the payment history request, which needs no arguments. When
 * offline it maps to a NoInternetException error without calling the server.
 */
package com.galtario.volterman2.services

import com.galtario.volterman2.services.responses.PaymentHistoryResponse
import com.galtario.volterman2.utils.NoInternetException
import io.reactivex.Single
import io.reactivex.functions.Function

class PaymentHistoryMapper(private val parent: PaymentHistorySubscribe) :
    Function<Boolean, Single<PaymentHistoryResponse>> {
    override fun apply(isConnectedToInternet: Boolean): Single<PaymentHistoryResponse> {
        return if (isConnectedToInternet) {
            parent.service.privateService.getPaymentHistory()
        } else
            Single.error(NoInternetException())
    }

}
