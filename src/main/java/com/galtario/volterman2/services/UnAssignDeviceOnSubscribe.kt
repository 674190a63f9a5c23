package com.galtario.volterman2.services

import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork
import com.galtario.volterman2.model.DeviceModel

import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class UnAssignDeviceOnSubscribe(
    val service: VoltermanPrivateService,
    val device: DeviceModel
) : ObservableOnSubscribe<Boolean> {
    override fun subscribe(subscriber: ObservableEmitter<Boolean>) {
        // The connectivity result feeds UnAssignDeviceFunction. The work subscribes on
        // the io scheduler, and both consumers run on the main thread, so the emitter is signalled
        // there.
        ReactiveNetwork
            .checkInternetConnectivity()
            .flatMap(UnAssignDeviceFunction(this))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                UnAssignDeviceOnSuccess(subscriber),
                UnAssignDeviceErrorConsumer(service, subscriber)
            )
    }
}
