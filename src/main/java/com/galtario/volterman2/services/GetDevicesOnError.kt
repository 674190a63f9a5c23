/*
 * Sends any failure of the device refresh to the emitter as the error produced by the service's
 * handleErrors, in place of the raw throwable.
 */
package com.galtario.volterman2.services

import com.galtario.volterman2.model.DeviceModel

import io.reactivex.ObservableEmitter
import io.reactivex.functions.Consumer

internal class GetDevicesOnError(
    private val outer: GetDevicesOnSubscribe,
    private val subscriber: ObservableEmitter<List<DeviceModel>>
) : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        subscriber .onError(outer.service.handleErrors(e))
    }
}
