/*
 * Success consumer for unassigning a device: the response body is ignored, and each success emits
 * true and then completes the emitter.
 */
package com.galtario.volterman2.services

import io.reactivex.ObservableEmitter
import io.reactivex.functions.Consumer

import okhttp3.ResponseBody

internal class UnAssignDeviceOnSuccess constructor(private val subscriber: ObservableEmitter<Boolean>) : Consumer<ResponseBody> {
    @Throws(Exception::class)
    override fun accept(body: ResponseBody) {
        subscriber.onNext(true)
        subscriber.onComplete()
    }

}
