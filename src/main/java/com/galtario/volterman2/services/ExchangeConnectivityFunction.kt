/*
 * Picks the exchange request by connectivity: when online, it calls exchange on the private
 * service with the currency and balance held by ExchangeOnSubscribe; otherwise, it fails with
 * NoInternetException and makes no network call.
 */
package com.galtario.volterman2.services

import com.galtario.volterman2.services.responses.ExchangeResponse
import com.galtario.volterman2.utils.NoInternetException

import io.reactivex.Single
import io.reactivex.functions.Function

internal class ExchangeConnectivityFunction(
    private val outer: ExchangeOnSubscribe
) : Function<Boolean, Single<ExchangeResponse>> {

    override fun apply(isConnectedToInternet: Boolean): Single<ExchangeResponse> {
        return if (isConnectedToInternet) {
            outer.service.privateService.exchange(outer.currency, outer.balance)
        } else {
            Single.error(NoInternetException())
        }
    }
}
