/*
 * Maps the connectivity result to the rename request for the subscriber's device and new name.
 * When offline it maps to a NoInternetException error.
 */
package com.galtario.volterman2.services

import com.galtario.volterman2.utils.NoInternetException
import io.reactivex.Single
import io.reactivex.functions.Function
import okhttp3.ResponseBody

class RenameDeviceMapper(private val parent: RenameDeviceSubscribe) :
    Function<Boolean, Single<ResponseBody>> {
    override fun apply(isConnectedToInternet: Boolean): Single<ResponseBody> {
        return if (isConnectedToInternet) {
            val privateService = parent.service.privateService
            // A null device id throws here, and that throw reaches the error consumer through
            // flatMap.
            return privateService.renameDevice(parent.device.id!!, parent.newName)
        } else
            Single.error(NoInternetException())
    }
}
