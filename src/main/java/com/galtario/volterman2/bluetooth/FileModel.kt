/*
 * Gson-mapped entry of a file listing, read from the JSON keys "n", "p", "t" and "s".
 * LoadFilesListResponse treats type 0 as a folder.
 */
package com.galtario.volterman2.bluetooth

import com.google.gson.annotations.SerializedName

data class FileModel(
    @SerializedName("n")
    val name: String,
    @SerializedName("p")
    val path: String,
    @SerializedName("t")
    val type: Int,
    @SerializedName("s")
    val size: Long
)
