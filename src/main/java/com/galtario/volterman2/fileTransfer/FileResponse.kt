/*
 * Gson model binding JSON keys "name" and "createdDate" to strings.
 */
package com.galtario.volterman2.fileTransfer

import com.google.gson.annotations.SerializedName

data class FileResponse(
    @SerializedName("name") val name: String,
    @SerializedName("createdDate") val createdDate: String
)
