/*
 * Maps the connectivity result to the unassign request for the source's device: when connected it
 * sends the device id, otherwise it returns a failed Single with NoInternetException.
 */
package com.galtario.volterman2.services

import com.galtario.volterman2.utils.NoInternetException

import io.reactivex.Single
import io.reactivex.functions.Function

import okhttp3.ResponseBody

internal class UnAssignDeviceFunction constructor(private val source: UnAssignDeviceOnSubscribe) : Function<Boolean, Single<ResponseBody>> {
    @Throws(Exception::class)
    override fun apply(isConnectedToInternet: Boolean): Single<ResponseBody> {
        return if (isConnectedToInternet) {
            // A null device id makes !! throw, and flatMap reports that throw as an error.
            source.service.privateService.unassignDevice(source.device.id!!)
        } else {
            Single.error(NoInternetException())
        }
    }

}
