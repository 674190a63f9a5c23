/*
 * Turns the device rows stored in the local database into device models, and fails with
 * NoInternetException when none are stored, so an offline refresh with an empty cache reports no
 * connection.
 */
package com.galtario.volterman2.services

import com.galtario.volterman2.database.entity.Device
import com.galtario.volterman2.model.DeviceModel
import com.galtario.volterman2.utils.NoInternetException

import io.reactivex.Single
import io.reactivex.functions.Function

internal object DbDevicesToDeviceModels : Function<List<Device>, Single<out List<DeviceModel>>> {
    override fun apply(devices: List<Device>): Single<out List<DeviceModel>> {
        return if (devices.isNotEmpty()) {
            DeviceModel.createListFromDevice(devices)
        } else {
            Single.error(NoInternetException())
        }
    }
}
