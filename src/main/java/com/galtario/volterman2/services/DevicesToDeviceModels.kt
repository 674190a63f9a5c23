/*
 * Unwraps the device list from a devices response, so the later map steps of the refresh work on
 * the models directly.
 */
package com.galtario.volterman2.services

import com.galtario.volterman2.model.DeviceModel
import com.galtario.volterman2.services.responses.DevicesResponse

import io.reactivex.functions.Function

internal object DevicesToDeviceModels : Function<DevicesResponse, List<DeviceModel>> {
    override fun apply(response: DevicesResponse): List<DeviceModel> {
        return response.devices
    }
}
