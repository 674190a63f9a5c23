/*
 * Describes the four kinds of transfer that FileTransferQ branches on. Each kind carries a Context
 * plus the file or paths its worker call needs.
 */
package com.galtario.volterman2.fileTransfer

import android.content.Context

import java.io.File

sealed class FileTransferRequest(
    open val context: Context,
) {

    data class DownloadLocalFiles(
        override val context: Context,
    ) : FileTransferRequest(context)

    data class UploadFirmwareUpdate(
        override val context: Context,
        val file: File
    ) : FileTransferRequest(context)

    data class DownloadFiles(
        override val context: Context,
        val paths: Array<String>,
    ) : FileTransferRequest(context) {
        /**
         * A data class would compare the paths array by reference, so equality compares the
         * context and the array contents element by element.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as DownloadFiles

            if (context != other.context) return false
            if (!paths.contentEquals(other.paths)) return false

            return true
        }

        override fun hashCode(): Int {
            var result = context.hashCode()
            // Uses contentHashCode so that requests that are equal by content get the same hash.
            result = 31 * result + paths.contentHashCode()
            return result
        }
    }

    data class UploadFile(
        override val context: Context,
        val path: String,
        val name: String,
        val file: File
    ) : FileTransferRequest(context)
}
