/*
 * Holds the result of assigning a device; both fields are nullable, so a missing id or user reads
 * as null.
 */
package com.galtario.volterman2.services.responses

import com.google.gson.annotations.SerializedName
import com.galtario.volterman2.model.UserModel

data class AssignDeviceResponse(
    @SerializedName("_id")
    var id: String? = null,
    @SerializedName("user")
    var user: UserModel? = null
)
