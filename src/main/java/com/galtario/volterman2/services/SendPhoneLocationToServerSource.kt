/*
 * Runs the location upload on subscription: the connectivity check feeds
 * SendPhoneLocationToServerFunction, work is subscribed on the io scheduler, and results reach the
 * OnSuccess or OnError consumer on the Android main thread.
 */
package com.galtario.volterman2.services

import android.content.Context

import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork

import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * The coordinates are passed to the request as given, and the context is used only to look up the
 * selected device while the chain runs.
 */
internal class SendPhoneLocationToServerSource constructor(val service: VoltermanPrivateService,
                                                           val context: Context,
                                                           val latitude: Double,
                                                           val longitude: Double) : ObservableOnSubscribe<Boolean> {
    override fun subscribe(subscriber: ObservableEmitter<Boolean>) {
        ReactiveNetwork.checkInternetConnectivity()
                .flatMap(SendPhoneLocationToServerFunction(this))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(SendPhoneLocationToServerOnSuccess(subscriber),
                        SendPhoneLocationToServerOnError(this, subscriber))
    }
}
