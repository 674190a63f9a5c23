/*
 * Maps each string key to its list of image strings.
 */
package com.galtario.volterman2.services.responses

import com.google.gson.annotations.SerializedName

data class ImagesResponse(
    @SerializedName("images") val images: Map<String, List<String>>
)
