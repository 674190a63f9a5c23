/*
 * States reported during a file transfer; Transferring carries size and total counters, both 0 by
 * default.
 */
package com.galtario.volterman2.fileTransfer

import java.io.File

sealed class FileTransferProgress {
    object None : FileTransferProgress()
    object Connecting : FileTransferProgress()
    object Connected : FileTransferProgress()
    object AnotherProcess : FileTransferProgress()
    object Disconnected : FileTransferProgress()
    data class Transferring(val size: Int = 0, val total: Int = 0) : FileTransferProgress()
    data class Error(val message: String) : FileTransferProgress()
    /**
     * Data-class equality would compare the array by reference, so equals and hashCode compare its
     * contents: two instances holding separate arrays with the same Files are equal.
     */
    data class Transferred(val files: Array<File> = emptyArray()) : FileTransferProgress() {

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false
            other as Transferred
            if (!files.contentEquals(other.files)) return false
            return true
        }

        override fun hashCode(): Int {
            return files.contentHashCode()
        }
    }
}
