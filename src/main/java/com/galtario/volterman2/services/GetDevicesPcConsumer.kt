/*
 * Converts the locally stored PC rows to models and appends them to the list fetched from the
 * server, which must be an ArrayList; a conversion failure goes to the outer emitter's onError.
 */
package com.galtario.volterman2.services

import android.annotation.SuppressLint

import com.galtario.volterman2.database.entity.Device
import com.galtario.volterman2.model.DeviceModel

import io.reactivex.functions.Consumer

internal class GetDevicesPcConsumer(
    private val pcFunction: GetDevicesPcFunction,
    private val deviceModels: List<DeviceModel>
) : Consumer<List<Device>> {
    @SuppressLint("CheckResult")
    override fun accept(devices: List<Device>) {
        DeviceModel.createListFromDevice(devices)
            .subscribe(
                { (deviceModels as ArrayList<DeviceModel>).addAll(it) },
                { pcFunction.outer.subscriber.onError(it) }
            )
    }
}
