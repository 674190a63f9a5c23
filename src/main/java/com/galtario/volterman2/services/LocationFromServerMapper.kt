/*
 * Turns the connectivity check result into the location request for the selected device, or into
 * an error Single when the request cannot run.
 */
package com.galtario.volterman2.services

import com.galtario.volterman2.services.responses.LocationResponse
import com.galtario.volterman2.utils.NoInternetException
import com.galtario.volterman2.utils.UnknownException
import com.galtario.volterman2.utils.VoltermanUtils
import io.reactivex.Single
import io.reactivex.functions.Function

class LocationFromServerMapper(private val parent: LocationFromServerSubscribe) :
    Function<Boolean, Single<LocationResponse>> {
    override fun apply(isConnectedToInternet: Boolean): Single<LocationResponse> {
        return if (isConnectedToInternet) {
            // If there is no selected device, or its id is null, the elvis returns an
            // UnknownException error early and the server is never called.
            val deviceId =
                VoltermanUtils.getSelectedDevice(parent.context)?.id ?: return Single.error(
                    UnknownException()
                )
            return parent.service.privateService.getLocationFromServer(deviceId)
        } else
            Single.error(NoInternetException())
    }

}
