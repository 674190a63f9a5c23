/*
 * Holds the files array of a JSON response parsed with Gson. equals and hashCode compare the array
 * by content, because data-class defaults compare arrays by reference.
 */
package com.galtario.volterman2.fileTransfer

import com.google.gson.annotations.SerializedName

data class FilesResponse(
    @SerializedName("files") val files: Array<FileResponse>
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as FilesResponse

        if (!files.contentEquals(other.files)) return false

        return true
    }

    override fun hashCode(): Int {
        return files.contentHashCode()
    }
}
