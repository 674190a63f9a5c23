/*
 * Turns a successful unregistration response into one true emission followed by completion.
 */
package com.galtario.volterman2.services

import io.reactivex.ObservableEmitter
import io.reactivex.functions.Consumer

import okhttp3.ResponseBody

class UnregisterPushNotificationsSuccessConsumer(
    private val subscriber: ObservableEmitter<Boolean>
) : Consumer<ResponseBody> {
    override fun accept(body: ResponseBody?) {
        // The body's contents are ignored.
        subscriber.onNext(true)
        subscriber.onComplete()
    }
}
