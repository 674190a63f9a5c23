/*
 * Turns the connectivity check result into the delete request. When online with a selected device,
 * it calls deleteLostModeImages with the deleter's ids. Otherwise it returns a Single that fails
 * without sending a request.
 */
package com.galtario.volterman2.services

import com.galtario.volterman2.utils.NoInternetException
import com.galtario.volterman2.utils.UnknownException
import com.galtario.volterman2.utils.VoltermanUtils

import io.reactivex.Single
import io.reactivex.functions.Function

import okhttp3.ResponseBody

internal class LostModePhotosDeleteFunction(
    private val deleter: LostModePhotosDeleter
) : Function<Boolean, Single<ResponseBody>?> {

    override fun apply(isConnectedToInternet: Boolean): Single<ResponseBody> {
        return if (isConnectedToInternet) {
            val selectedDevice = VoltermanUtils.getSelectedDevice(deleter.context)?.id

            // A missing selected device, or one with a null id, gives UnknownException instead of
            // a request.
            selectedDevice?.let {
                deleter.service.privateService.deleteLostModeImages(it, deleter.ids)
            } ?: Single.error(UnknownException())

        } else {
            Single.error(NoInternetException())
        }
    }
}
