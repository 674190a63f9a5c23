/*
 * Maps the connectivity result to the image list request for the subscriber's device. When offline
 * it maps to a NoInternetException error instead.
 */
package com.galtario.volterman2.services

import com.galtario.volterman2.services.responses.ImagesResponse
import com.galtario.volterman2.utils.NoInternetException
import io.reactivex.Single
import io.reactivex.functions.Function

class LostModeImagesMapper(private val parent: LostModeImagesSubscribe) :
    Function<Boolean, Single<ImagesResponse>> {
    override fun apply(isConnectedToInternet: Boolean): Single<ImagesResponse> {
        return if (isConnectedToInternet) {
            // A null device id throws here, and flatMap turns that throw into an error for the
            // error consumer.
            parent.service.privateService.imagesList(parent.device.id!!)
        } else
            Single.error(NoInternetException())
    }

}
