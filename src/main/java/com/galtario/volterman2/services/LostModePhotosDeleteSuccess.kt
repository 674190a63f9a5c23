/*
 * Ignores the response body and reports success on the emitter as one true value followed by
 * completion.
 */
package com.galtario.volterman2.services

import io.reactivex.ObservableEmitter
import io.reactivex.functions.Consumer

import okhttp3.ResponseBody

internal class LostModePhotosDeleteSuccess(
    val subscriber: ObservableEmitter<Boolean>
) : Consumer<ResponseBody?> {

    override fun accept(responseBody: ResponseBody?) {
        subscriber.onNext(true)
        subscriber.onComplete()
    }
}
