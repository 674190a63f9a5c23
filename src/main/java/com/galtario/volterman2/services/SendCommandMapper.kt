/*
 * Maps the connectivity result to sending the parent's smsCode to the selected device. When the
 * command cannot be sent, it maps to an error Single instead.
 */
package com.galtario.volterman2.services

import com.galtario.volterman2.utils.NoInternetException
import com.galtario.volterman2.utils.UnknownException
import com.galtario.volterman2.utils.VoltermanUtils
import io.reactivex.Single
import io.reactivex.functions.Function
import okhttp3.ResponseBody

class SendCommandMapper(private val parent: SendCommandSubscribe) :
    Function<Boolean, Single<ResponseBody>> {
    override fun apply(isConnectedToInternet: Boolean): Single<ResponseBody> {
        return if (isConnectedToInternet) {
            // No selected device, or a null id, short-circuits to an UnknownException error, so
            // the server is never called.
            val deviceId =
                VoltermanUtils.getSelectedDevice(parent.context)?.id ?: return Single.error(
                    UnknownException()
                )
            return parent.service.privateService.sendCommandToWallet(deviceId, parent.smsCode)
        } else
            Single.error(NoInternetException())
    }

}
