/*
 * Runs push unregistration for one subscriber: a connectivity check feeds the gating function, and
 * its response or error reaches the emitter through the success and error consumers.
 */
package com.galtario.volterman2.services

import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork

import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.schedulers.Schedulers

/**
 * Отмена регистрации push-уведомлений с проверкой подключения к интернету
 */
class UnregisterPushNotificationsOnSubscribe(
    private val service: VoltermanPrivateService
) : ObservableOnSubscribe<Boolean> {
    override fun subscribe(subscriber: ObservableEmitter<Boolean>) {
        // Work subscribes on the io scheduler; with no observeOn, the consumers signal the emitter
        // on the delivering thread rather than the main thread.
        ReactiveNetwork
            .checkInternetConnectivity()
            .flatMap(UnregisterPushNotificationsFunction(service))
            .subscribeOn(Schedulers.io())
            .subscribe(
                UnregisterPushNotificationsSuccessConsumer(subscriber),
                UnregisterPushNotificationsErrorConsumer(service, subscriber)
            )
    }
}
