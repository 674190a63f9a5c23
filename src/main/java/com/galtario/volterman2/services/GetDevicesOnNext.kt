/*
 * Emits the refreshed device list once and then completes, so each subscription yields a single
 * list and then ends.
 */
package com.galtario.volterman2.services

import com.galtario.volterman2.model.DeviceModel

import io.reactivex.ObservableEmitter
import io.reactivex.functions.Consumer

internal class GetDevicesOnNext(
    private val subscriber: ObservableEmitter<List<DeviceModel>>
) : Consumer<List<DeviceModel>> {
    override fun accept(response: List<DeviceModel>) {
        subscriber.onNext(response)
        subscriber.onComplete()
    }
}
