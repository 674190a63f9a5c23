/*
 * Turns the connectivity result into the push token upload: when connected it sends fcmToken with
 * the fixed label "ANDROID", otherwise it returns a failed Single with NoInternetException.
 */
package com.galtario.volterman2.services

import com.galtario.volterman2.utils.NoInternetException

import io.reactivex.Single
import io.reactivex.functions.Function

import okhttp3.ResponseBody

internal class SendFirebaseTokenToServerFunction constructor(private val source: SendFirebaseTokenToServerSource) : Function<Boolean, Single<ResponseBody>> {
    @Throws(Exception::class)
    override fun apply(isConnectedToInternet: Boolean): Single<ResponseBody> {
        return if (isConnectedToInternet) {
            source.service.privateService.sendFirebaseTokenToServer(source.fcmToken, "ANDROID")
        } else {
            Single.error(NoInternetException())
        }
    }

}
