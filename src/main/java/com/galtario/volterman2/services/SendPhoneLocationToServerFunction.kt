/*
 * Maps the connectivity result to the location upload for the currently selected device, sending
 * the source's latitude and longitude when connected, or failing with NoInternetException when
 * not.
 */
package com.galtario.volterman2.services

import com.galtario.volterman2.utils.NoInternetException
import com.galtario.volterman2.utils.UnknownException
import com.galtario.volterman2.utils.VoltermanUtils

import io.reactivex.Single
import io.reactivex.functions.Function

import okhttp3.ResponseBody

internal class SendPhoneLocationToServerFunction constructor(private val source: SendPhoneLocationToServerSource) : Function<Boolean, Single<ResponseBody>> {
    @Throws(Exception::class)
    override fun apply(isConnectedToInternet: Boolean): Single<ResponseBody> {
        return if (isConnectedToInternet) {
            val currentDevice = VoltermanUtils.getSelectedDevice(source.context)
            // A missing selected device, or one with a null id, returns a failed Single with
            // UnknownException, so no request is made; the device is read on each apply, not when
            // the source is built.
            val currentDeviceId = currentDevice?.id ?: return Single.error(UnknownException())
            source.service.privateService.sendDeviceLocationToServer(currentDeviceId, source.latitude, source.longitude)
        } else {
            Single.error(NoInternetException())
        }
    }

}
