/*
 * On each subscription this checks connectivity and sends the rename when online. It reports
 * success as true, or reports a mapped error, through the emitter.
 */
package com.galtario.volterman2.services

import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork
import com.galtario.volterman2.model.DeviceModel
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class RenameDeviceSubscribe(
    val service: VoltermanPrivateService,
    val device: DeviceModel,
    val newName: String
) : ObservableOnSubscribe<Boolean> {
    override fun subscribe(subscriber: ObservableEmitter<Boolean>) {
        ReactiveNetwork.checkInternetConnectivity()
            .flatMap(RenameDeviceMapper(this))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                RenameDeviceSuccess(subscriber),
                RenameDeviceError(this, subscriber)
            )
    }
}
