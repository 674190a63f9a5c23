/*
 * Starts the token upload on subscription: the connectivity check is mapped to the request by
 * SendFirebaseTokenToServerFunction and subscribed on the io scheduler.
 */
package com.galtario.volterman2.services

import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork

import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.schedulers.Schedulers

internal class SendFirebaseTokenToServerSource constructor(val service: VoltermanPrivateService, val fcmToken: String) : ObservableOnSubscribe<Boolean> {
    override fun subscribe(subscriber: ObservableEmitter<Boolean>) {
        // There is no observeOn here, so the consumers run on whichever thread delivers the
        // result, not the main thread.
        ReactiveNetwork.checkInternetConnectivity()
                .flatMap(SendFirebaseTokenToServerFunction(this))
                .subscribeOn(Schedulers.io())
                .subscribe(SendFirebaseTokenToServerOnSuccess(subscriber),
                        SendFirebaseTokenToServerOnError(this, subscriber))
    }
}
