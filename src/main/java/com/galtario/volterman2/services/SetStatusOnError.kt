/*
 * Error consumer for the status report: each failure is passed through the service's handleErrors
 * and the result is emitted as the caller's error.
 */
package com.galtario.volterman2.services

import com.galtario.volterman2.services.responses.ApkResponse

import io.reactivex.ObservableEmitter
import io.reactivex.functions.Consumer

internal class SetStatusOnError constructor(private val source: SetStatusSource, private val subscriber: ObservableEmitter<ApkResponse>) : Consumer<Throwable> {
    @Throws(Exception::class)
    override fun accept(e: Throwable) {
        subscriber.onError(source.service.handleErrors(e))
    }

}
