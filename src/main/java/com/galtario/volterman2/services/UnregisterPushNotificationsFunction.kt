/*
 * Gates the push-unregistration request on the connectivity check, so a false result becomes a
 * failed Single instead.
 */
package com.galtario.volterman2.services

import com.galtario.volterman2.utils.NoInternetException

import io.reactivex.Single
import io.reactivex.functions.Function

import okhttp3.ResponseBody

/**
 * Функция отмены регистрации push-уведомлений при наличии подключения к интернету
 */
class UnregisterPushNotificationsFunction(
    private val service: VoltermanPrivateService
) : Function<Boolean, Single<ResponseBody>> {
    override fun apply(isConnectedToInternet: Boolean): Single<ResponseBody> {
        // Only true issues the request; false yields NoInternetException, which travels down the
        // error path.
        return if (isConnectedToInternet)
            service.privateService.unregisterPushNotifications()
        else Single.error(NoInternetException())
    }
}
