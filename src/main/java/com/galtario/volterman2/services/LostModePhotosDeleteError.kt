/*
 * Passes a failure from the photo-delete chain to the emitter, after the deleter's service maps it
 * through handleErrors.
 */
package com.galtario.volterman2.services

import io.reactivex.ObservableEmitter
import io.reactivex.functions.Consumer

internal class LostModePhotosDeleteError(
    private val deleter: LostModePhotosDeleter,
    private val subscriber: ObservableEmitter<Boolean>
) : Consumer<Throwable> {

    override fun accept(e: Throwable) = with(deleter) {
        subscriber.onError(service.handleErrors(e))
    }
}
