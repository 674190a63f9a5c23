package com.galtario.volterman2.services

import android.content.Context

import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork

import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.schedulers.Schedulers

class SendCommandSubscribe constructor(val service: VoltermanPrivateService, val context: Context, val smsCode: String) : ObservableOnSubscribe<Boolean> {
    override fun subscribe(subscriber: ObservableEmitter<Boolean>) {
        // Connectivity is checked on the io scheduler before the command call; the result and any
        // error are relayed to this emitter.
        ReactiveNetwork.checkInternetConnectivity()
                .subscribeOn(Schedulers.io())
                .flatMap(SendCommandMapper(this))
                .subscribe(SendCommandSuccess(subscriber),
                        SendCommandError(this, subscriber))
    }
}
