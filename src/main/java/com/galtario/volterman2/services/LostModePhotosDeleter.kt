package com.galtario.volterman2.services

import android.annotation.SuppressLint
import android.content.Context

import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork

import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Wraps the connectivity check and the photo deletion as one Observable. The ids string is kept
 * here for LostModePhotosDeleteFunction to read.
 */
internal class LostModePhotosDeleter(
    val service: VoltermanPrivateService,
    val context: Context,
    val ids: String
)  : ObservableOnSubscribe<Boolean> {

    @SuppressLint("CheckResult")
    override fun subscribe(subscriber: ObservableEmitter<Boolean>) {
        // Connectivity is checked on the io scheduler, and results reach the emitter on the main
        // thread.
        ReactiveNetwork.checkInternetConnectivity()
            .flatMap(LostModePhotosDeleteFunction(this))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                LostModePhotosDeleteSuccess(subscriber),
                LostModePhotosDeleteError(this, subscriber)
            )
    }
}
