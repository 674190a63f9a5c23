/*
 * Ends the push-unregistration observable with an error, after the service's handleErrors maps the
 * pipeline's throwable.
 */
package com.galtario.volterman2.services

import io.reactivex.ObservableEmitter
import io.reactivex.functions.Consumer

class UnregisterPushNotificationsErrorConsumer(
    private val service: VoltermanPrivateService,
    private val subscriber: ObservableEmitter<Boolean>
) : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        subscriber.onError(service.handleErrors(e))
    }
}
