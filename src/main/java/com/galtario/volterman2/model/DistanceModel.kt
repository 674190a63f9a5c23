/*
 * Base distance unit holding a numeric id and string resource ids for its long and short names.
 */
package com.galtario.volterman2.model

import com.google.gson.annotations.SerializedName

open class DistanceModel(
    @SerializedName("id") val id: Int,
    @SerializedName("name") val name: Int,
    @SerializedName("shortName") val shortName: Int
)
