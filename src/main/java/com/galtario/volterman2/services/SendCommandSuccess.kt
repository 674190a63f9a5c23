/*
 * Discards the response body and emits true, then completes, so callers see only that the command
 * was accepted.
 */
package com.galtario.volterman2.services

import io.reactivex.ObservableEmitter
import io.reactivex.functions.Consumer
import okhttp3.ResponseBody

class SendCommandSuccess(private val subscriber: ObservableEmitter<Boolean>) :
    Consumer<ResponseBody> {
    override fun accept(body: ResponseBody) {
        subscriber.onNext(true)
        subscriber.onComplete()
    }
}
