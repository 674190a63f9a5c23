/*
 * Runs one currency exchange for each subscriber. It checks connectivity, and
 * ExchangeConnectivityFunction then calls the service with the currency and balance stored here.
 * The response or the mapped error reaches the emitter through ExchangeOnNext and ExchangeOnError.
 * The check and the request run on the io scheduler.
 */
package com.galtario.volterman2.services

import android.annotation.SuppressLint

import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork
import com.galtario.volterman2.services.responses.ExchangeResponse

import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.schedulers.Schedulers

internal class ExchangeOnSubscribe(
    val service: VoltermanPrivateService,
    val currency: String,
    val balance: String
) : ObservableOnSubscribe<ExchangeResponse> {

    @SuppressLint("CheckResult")
    override fun subscribe(subscriber: ObservableEmitter<ExchangeResponse>) {
        ReactiveNetwork.checkInternetConnectivity()
            .flatMap(ExchangeConnectivityFunction(this))
            .subscribeOn(Schedulers.io())
            .subscribe(
                ExchangeOnNext(subscriber),
                ExchangeOnError(this, subscriber)
            )
    }
}
