/*
 * Relays a failed unassign pipeline to the waiting emitter, passing the throwable through the
 * service's handleErrors first.
 */
package com.galtario.volterman2.services

import io.reactivex.ObservableEmitter
import io.reactivex.functions.Consumer

class UnAssignDeviceErrorConsumer(
    private val service: VoltermanPrivateService,
    private val subscriber: ObservableEmitter<Boolean>
) : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        subscriber.onError(service.handleErrors(e))
    }
}
