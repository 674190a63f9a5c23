/*
 * Forwards any failure of the lost-mode image list pipeline to the caller's emitter, where it ends
 * the stream.
 */
package com.galtario.volterman2.services

import com.galtario.volterman2.services.responses.ImagesResponse
import io.reactivex.ObservableEmitter
import io.reactivex.functions.Consumer

class LostModeImagesError(
    private val parent: LostModeImagesSubscribe,
    private val subscriber: ObservableEmitter<ImagesResponse>
) :
    Consumer<Throwable> {
    override fun accept(e: Throwable) {
        // The error passed on is the result of handleErrors for e.
        subscriber.onError(parent.service.handleErrors(e))
    }

}
