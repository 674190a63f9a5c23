/*
 * Loads the device list for each subscriber. After a connectivity check,
 * GetDevicesConnectivityFunction either fetches the list from the server and rewrites the local
 * device table, or reads the stored devices when offline. The work runs on the io scheduler. The
 * result arrives on the Android main thread, where it is emitted and completed, or is passed on as
 * a mapped error.
 */
package com.galtario.volterman2.services

import android.annotation.SuppressLint

import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork
import com.galtario.volterman2.database.dao.DeviceDao
import com.galtario.volterman2.model.DeviceModel

import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

internal class GetDevicesOnSubscribe(
    val service: VoltermanPrivateService,
    val deviceDao: DeviceDao
) : ObservableOnSubscribe<List<DeviceModel>> {

    @SuppressLint("CheckResult")
    override fun subscribe(subscriber: ObservableEmitter<List<DeviceModel>>) {
        ReactiveNetwork.checkInternetConnectivity()
            .flatMap(GetDevicesConnectivityFunction(this, subscriber))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                GetDevicesOnNext(subscriber),
                GetDevicesOnError(this, subscriber)
            )
    }
}
