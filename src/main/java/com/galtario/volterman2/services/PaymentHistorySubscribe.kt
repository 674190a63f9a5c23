/*
 * On each subscription this checks connectivity, requests the payment history when online and
 * feeds the outcome to the emitter. The mapper yields the whole response, while the emitter
 * carries only the list of payment models.
 */
package com.galtario.volterman2.services

import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork
import com.galtario.volterman2.model.PaymentHistoryModel
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.schedulers.Schedulers

class PaymentHistorySubscribe(val service: VoltermanPrivateService) :
    ObservableOnSubscribe<List<PaymentHistoryModel>> {

    override fun subscribe(subscriber: ObservableEmitter<List<PaymentHistoryModel>>) {
        // The chain starts on the io scheduler, and no observeOn is applied.
        ReactiveNetwork.checkInternetConnectivity()
            .flatMap(PaymentHistoryMapper(this))
            .subscribeOn(Schedulers.io())
            .subscribe(
                PaymentHistorySuccess(subscriber),
                PaymentHistoryError(this, subscriber)
            )
    }
}
