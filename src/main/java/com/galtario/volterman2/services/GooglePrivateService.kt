/*
 * Fetches walking directions between two places from Google's directions service and returns them
 * as an Observable that emits one result and completes. A connectivity check runs first, and the
 * request goes through getPrivateGoogleService from BaseService only when that check reports a
 * connection. Every failure passes through handelErrors, which turns it into one of two app
 * exceptions before the subscriber sees it.
 */
package com.galtario.volterman2.services

import android.app.Application

import com.jakewharton.retrofit2.adapter.rxjava2.HttpException
import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork
import com.galtario.volterman2.model.GoogleDirection
import com.galtario.volterman2.utils.GoogleDirectionException
import com.galtario.volterman2.utils.NoInternetException

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class GooglePrivateService(application: Application) : BaseService(application) {

    fun getDirectionFromGoogle(origin: String, destination: String): Observable<GoogleDirection> {
        // The inner chain does its work on the IO scheduler and delivers on the Android main
        // thread, so the subscriber's callbacks run on the main thread.
        return Observable.create { subscriber ->
            ReactiveNetwork.checkInternetConnectivity()
                .flatMap { isConnectedToInternet ->
                    if (isConnectedToInternet) {
                        getPrivateGoogleService()
                            .getDirectionFromGoogle(
                                "YOUR_GOOGLE_API_KEY",
                                "en",
                                origin,
                                destination,
                                "walking"
                            )
                    } else {
                        // Without a connection no request is sent. The chain fails with
                        // NoInternetException, which handelErrors maps back to
                        // NoInternetException.
                        Single.error(NoInternetException())
                    }
                }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    subscriber.onNext(it)
                    subscriber.onComplete()
                }, {
                    subscriber.onError(handelErrors(it))
                })
        }
    }

    /**
     * An HTTP error response becomes GoogleDirectionException. Any other throwable, such as the
     * offline branch's exception or an I/O failure during the call, becomes NoInternetException.
     */
    private fun handelErrors(throwable: Throwable): Throwable {
        return when(throwable){
            is HttpException -> GoogleDirectionException()
            else -> NoInternetException()
        }
    }

}
