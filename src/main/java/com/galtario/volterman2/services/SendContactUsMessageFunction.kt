/*
 * Turns the outcome of a connectivity check into the contact-us request: when connected it sends
 * the contact subject and message, otherwise it returns a failed Single carrying
 * NoInternetException.
 */
package com.galtario.volterman2.services

import com.galtario.volterman2.services.responses.StatusResponse
import com.galtario.volterman2.utils.NoInternetException

import io.reactivex.Single
import io.reactivex.functions.Function

internal class SendContactUsMessageFunction constructor(private val source: SendContactUsMessageSource) : Function<Boolean, Single<StatusResponse>> {
    @Throws(Exception::class)
    override fun apply(isConnectedToInternet: Boolean): Single<StatusResponse> {
        return if (isConnectedToInternet) {
            // Subject and message must both be non-null; a null makes !! throw inside flatMap,
            // which reaches the subscriber as an error.
            source.service.privateService.contactUs(source.contact.subject!!, source.contact.message!!)
        } else {
            Single.error(NoInternetException())
        }
    }

}
