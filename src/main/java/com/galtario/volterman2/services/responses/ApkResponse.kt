/*
 * Holds an APK build's version, numeric code, size and id, read from JSON by Gson field names.
 */
package com.galtario.volterman2.services.responses

import com.google.gson.annotations.SerializedName

data class ApkResponse(
    @SerializedName("version")
    val version: String,
    @SerializedName("code")
    val code: Int,
    @SerializedName("size")
    val size: String,
    @SerializedName("id")
    val id: String
)
