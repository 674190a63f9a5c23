/*
 * Wraps the device list; reading devices throws if it was never assigned.
 */
package com.galtario.volterman2.services.responses

import com.google.gson.annotations.SerializedName
import com.galtario.volterman2.model.DeviceModel

class DevicesResponse {
    @SerializedName("devices")
    lateinit var devices: List<DeviceModel>
}
