/*
 * Ignores the response body and emits true, then completes, so callers learn only that the rename
 * call succeeded.
 */
package com.galtario.volterman2.services

import io.reactivex.ObservableEmitter
import io.reactivex.functions.Consumer
import okhttp3.ResponseBody

class RenameDeviceSuccess(private val subscriber: ObservableEmitter<Boolean>) :
    Consumer<ResponseBody> {
    override fun accept(body: ResponseBody) {
        subscriber.onNext(true)
        subscriber.onComplete()
    }
}
