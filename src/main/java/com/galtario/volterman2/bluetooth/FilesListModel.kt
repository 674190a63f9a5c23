/*
 * Gson shape of a file listing, with its entries under "f" and a Long under "s".
 */
package com.galtario.volterman2.bluetooth

import com.google.gson.annotations.SerializedName

data class FilesListModel(
    @SerializedName("f")
    val files: ArrayList<FileModel>,
    @SerializedName("s")
    val size: Long
)
