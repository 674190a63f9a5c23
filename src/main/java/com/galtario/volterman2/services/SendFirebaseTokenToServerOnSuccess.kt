/*
 * Success consumer for the token upload: the response body is ignored, and each success emits true
 * and then completes the caller's emitter.
 */
package com.galtario.volterman2.services

import io.reactivex.ObservableEmitter
import io.reactivex.functions.Consumer

import okhttp3.ResponseBody

internal class SendFirebaseTokenToServerOnSuccess constructor(private val subscriber: ObservableEmitter<Boolean>) : Consumer<ResponseBody> {
    @Throws(Exception::class)
    override fun accept(body: ResponseBody) {
        subscriber.onNext(true)
        subscriber.onComplete()
    }

}
