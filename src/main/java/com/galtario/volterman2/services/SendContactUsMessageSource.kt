/*
 * Runs the contact-us send each time an Observable built on it is subscribed. A connectivity check
 * feeds SendContactUsMessageFunction, the work is subscribed on the io scheduler, and results are
 * observed on the Android main thread.
 */
package com.galtario.volterman2.services

import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork
import com.galtario.volterman2.model.ContactModel

import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

internal class SendContactUsMessageSource constructor(val service: VoltermanPrivateService, val contact: ContactModel) : ObservableOnSubscribe<Boolean> {
    override fun subscribe(subscriber: ObservableEmitter<Boolean>) {
        // The error consumer takes this source so that it can reach service.handleErrors, and both
        // consumers write to the same emitter.
        ReactiveNetwork.checkInternetConnectivity()
                .flatMap(SendContactUsMessageFunction(this))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(SendContactUsMessageOnSuccess(subscriber),
                        SendContactUsMessageOnError(this, subscriber))
    }
}
