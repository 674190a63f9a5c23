/*
 * Turns the connectivity result into the device status report: when connected it sends the device
 * id with the status version and code, otherwise it fails with NoInternetException.
 */
package com.galtario.volterman2.services

import com.galtario.volterman2.services.responses.ApkResponse
import com.galtario.volterman2.utils.NoInternetException

import io.reactivex.Single
import io.reactivex.functions.Function

internal class SetStatusFunction constructor(private val source: SetStatusSource) : Function<Boolean, Single<ApkResponse>> {
    @Throws(Exception::class)
    override fun apply(isConnectedToInternet: Boolean): Single<ApkResponse> {
        return if (isConnectedToInternet) {
            // currentDevice.id must be non-null; otherwise !! throws inside the mapper and the
            // chain ends in the error consumer.
            source.service.privateService.deviceStatus(source.currentDevice.id!!, source.currentStatus.version, source.currentStatus.code)
        } else {
            Single.error(NoInternetException())
        }
    }
}
