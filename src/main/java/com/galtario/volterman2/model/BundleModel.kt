/*
 * Gson-mapped reply that carries only a responseCode string read from JSON.
 */
package com.galtario.volterman2.model

import com.google.gson.annotations.SerializedName

data class BundleModel(
    @SerializedName("responseCode")
    val responseCode: String
)
