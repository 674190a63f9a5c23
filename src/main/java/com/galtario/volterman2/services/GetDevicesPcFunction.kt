/*
 * Adds the stored PC devices of type "2" to the fetched models. It subscribes to getPCDevices and
 * lets GetDevicesPcConsumer append them to that same list, then returns the same list object.
 */
package com.galtario.volterman2.services

import android.annotation.SuppressLint

import com.galtario.volterman2.model.DeviceModel

import io.reactivex.functions.Function

internal class GetDevicesPcFunction(
    val outer: GetDevicesConnectivityFunction
) : Function<List<DeviceModel>, List<DeviceModel>> {
    @SuppressLint("CheckResult")
    override fun apply(deviceModels: List<DeviceModel>): List<DeviceModel> {
        (deviceModels as ArrayList<DeviceModel>).let { models ->
            outer.outer.deviceDao.getPCDevices("2")
                .toObservable()
                .subscribe(GetDevicesPcConsumer(this, models))
        }
        return deviceModels
    }
}
