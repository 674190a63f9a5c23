/*
 * Success consumer for the location upload: the response body is not read; each success emits true
 * and then completes the emitter.
 */
package com.galtario.volterman2.services

import io.reactivex.ObservableEmitter
import io.reactivex.functions.Consumer

import okhttp3.ResponseBody

internal class SendPhoneLocationToServerOnSuccess constructor(private val subscriber: ObservableEmitter<Boolean>) : Consumer<ResponseBody> {
    @Throws(Exception::class)
    override fun accept(body: ResponseBody) {
        subscriber.onNext(true)
        subscriber.onComplete()
    }

}
