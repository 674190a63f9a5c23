/*
 * Emits the one image list response and then completes, so each subscription delivers at most one
 * value.
 */
package com.galtario.volterman2.services

import com.galtario.volterman2.services.responses.ImagesResponse
import io.reactivex.ObservableEmitter
import io.reactivex.functions.Consumer

class LostModeImagesSuccess(private val subscriber: ObservableEmitter<ImagesResponse>) :
    Consumer<ImagesResponse> {
    override fun accept(response: ImagesResponse) {
        subscriber.onNext(response)
        subscriber.onComplete()
    }
}
