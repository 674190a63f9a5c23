/*
 * On each subscription this checks connectivity and, when online, requests the image list for the
 * given device. The result or failure is routed through the success and error consumers into the
 * emitter.
 */
package com.galtario.volterman2.services

import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork
import com.galtario.volterman2.model.DeviceModel
import com.galtario.volterman2.services.responses.ImagesResponse
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.schedulers.Schedulers

class LostModeImagesSubscribe(val service: VoltermanPrivateService, val device: DeviceModel) :
    ObservableOnSubscribe<ImagesResponse> {

    override fun subscribe(subscriber: ObservableEmitter<ImagesResponse>) {
        // The chain starts on the io scheduler and has no observeOn, so the emitter is not moved
        // to the main thread.
        ReactiveNetwork.checkInternetConnectivity()
            .flatMap(LostModeImagesMapper(this))
            .subscribeOn(Schedulers.io())
            .subscribe(
                LostModeImagesSuccess(subscriber),
                LostModeImagesError(this, subscriber)
            )
    }
}
