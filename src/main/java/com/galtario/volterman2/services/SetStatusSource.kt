/*
 * Sends the current device status on subscription and delivers the server's ApkResponse to the
 * caller's emitter.
 */
package com.galtario.volterman2.services

import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork
import com.galtario.volterman2.model.DeviceModel
import com.galtario.volterman2.model.DeviceStatusModel
import com.galtario.volterman2.services.responses.ApkResponse

import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.schedulers.Schedulers

internal class SetStatusSource constructor(val service: VoltermanPrivateService,
                                           val currentDevice: DeviceModel,
                                           val currentStatus: DeviceStatusModel) : ObservableOnSubscribe<ApkResponse> {
    override fun subscribe(subscriber: ObservableEmitter<ApkResponse>) {
        // The check is mapped by SetStatusFunction and subscribed on the io scheduler; with no
        // observeOn, the consumers run on whichever thread delivers the result.
        ReactiveNetwork.checkInternetConnectivity()
                .flatMap(SetStatusFunction(this))
                .subscribeOn(Schedulers.io())
                .subscribe(SetStatusOnSuccess(subscriber),
                        SetStatusOnError(this, subscriber))
    }
}
