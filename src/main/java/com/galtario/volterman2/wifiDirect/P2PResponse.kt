/*
 * Rebuilds a response from chunks passed to appendData in arrival order, keeping unconsumed bytes
 * buffered between calls. It takes the action from the 8-byte header. For the two download actions
 * it then parses a file count, and for each file a name length and name, then a size and content
 * written to a temp file. All counts and sizes are big-endian 4-byte ints. parseState, the size
 * fields and fileIndex record where parsing stopped, so the next chunk resumes there. Once every
 * file is complete, moveFiles copies the temp files under their received names.
 */
package com.galtario.volterman2.wifiDirect

import java.io.File
import java.nio.ByteBuffer

class P2PResponse {
    var files: Array<File?>? = null
    var fileNames: Array<String?>? = null
    var action: P2PAction = P2PAction.Ok

    private val headerLength = 8
    var fileSize = 0
    var nameSize = 0
    var dataSize = 0
    var filesCount = 0
    var fileIndex = 0
    var parseState = ParseState.None
    /**
     * Bytes received but not yet consumed; each parse step slices off the bytes it has read.
     */
    private var workingData = byteArrayOf()

    fun appendData(data: ByteArray) {
        workingData += data
        // The first chunk must hold the whole 8-byte header: the length int is skipped and the
        // action is read from bytes 4 to 7.
        if (parseState == ParseState.None) {
            val actionBytes = ByteBuffer.wrap(workingData, 4, 4)
            this.setAction(actionBytes.int)
            workingData = workingData.sliceArray(headerLength until workingData.size)
            parseState = ParseState.FileCount
        }
        // For any other action, only the header is consumed and the rest of the data is left in
        // the buffer.
        if (action == P2PAction.DownloadLocalFiles || action == P2PAction.DownloadMemoryFile) {
            // Each count or size is read only when more than 4 bytes are buffered; otherwise the
            // step waits for the next chunk.
            if (parseState == ParseState.FileCount && filesCount == 0 && workingData.size > 4) {
                // getInt reads only the first four bytes of the slice.
                filesCount = ByteBuffer.wrap(workingData.sliceArray(0..4)).int
                workingData = workingData.sliceArray(4 until workingData.size)
                files = arrayOfNulls(filesCount)
                fileNames = arrayOfNulls(filesCount)
                fileIndex = 0
                parseState = ParseState.FileName
            }
            if (parseState == ParseState.FileName) {
                if (nameSize == 0 && workingData.size > 4) {
                    nameSize = ByteBuffer.wrap(workingData.sliceArray(0..4)).int
                    workingData = workingData.sliceArray(4 until workingData.size)
                }
                // The name is taken only when more than nameSize bytes are buffered, and it is
                // decoded with the platform default charset.
                if (nameSize > 0 && workingData.size > nameSize) {
                    fileNames!![fileIndex] = String(workingData.sliceArray(0 until nameSize))
                    workingData = workingData.sliceArray(nameSize until workingData.size)
                    parseState = ParseState.File
                }
            }
            if (parseState == ParseState.File) {
                if (fileSize == 0 && workingData.size > 4) {
                    fileSize = ByteBuffer.wrap(workingData.sliceArray(0..4)).int
                    workingData = workingData.sliceArray(4 until workingData.size)
                    // One temp file is created per entry; its growing length shows how many
                    // content bytes have already been stored.
                    files!![fileIndex] = File.createTempFile("memory", "dat")
                }
                if (fileSize > 0 && files!![fileIndex]!!.length() < fileSize) {
                    // Example: fileSize 10, 6 bytes already stored and 7 buffered gives remaining
                    // 4, so 4 bytes are appended and 3 stay buffered for the next entry.
                    val remaining = fileSize - files!![fileIndex]!!.length().toInt()
                    var result = workingData
                    if (remaining < workingData.size) {
                        result = workingData.sliceArray(0 until remaining)
                        workingData = workingData.sliceArray(remaining until workingData.size)
                    } else {
                        workingData = byteArrayOf()
                    }
                    files!![fileIndex]!!.appendBytes(result)
                    // After the last file, fileIndex and the state stay as they are, and the
                    // length check above stops any further appends.
                    if (files!![fileIndex]!!.length().toInt() == fileSize && fileIndex < filesCount - 1) {
                        fileIndex++
                        fileSize = 0
                        nameSize = 0
                        parseState = ParseState.FileName
                        // The rest of this chunk may already hold the next files.
                        appendData(byteArrayOf())
                    }
                }
            }
        }
    }

    /**
     * An unknown code leaves action unchanged, which is Ok unless a header was already parsed.
     */
    private fun setAction(actionInt: Int) {
        if (actionInt == P2PAction.Ok.code) {
            action = P2PAction.Ok
        } else if (actionInt == P2PAction.UploadMemoryFile.code) {
            action = P2PAction.UploadMemoryFile
        } else if (actionInt == P2PAction.DownloadMemoryFile.code) {
            action = P2PAction.DownloadMemoryFile
        } else if (actionInt == P2PAction.UploadFirmware.code) {
            action = P2PAction.UploadFirmware
        } else if (actionInt == P2PAction.DownloadLocalFiles.code) {
            action = P2PAction.DownloadLocalFiles
        } else if (actionInt == P2PAction.Error.code) {
            action = P2PAction.Error
        }
    }

    /**
     * Copies each received temp file into one new temp directory under its received name and
     * replaces files with the copies; an entry whose name resolves outside that directory is not
     * copied.
     */
    fun moveFiles() {
        if (files.isNullOrEmpty()) return

        val newFiles = mutableListOf<File>()
        val tmpDir = createTempDir()
        files!!.forEachIndexed { i, file ->
            if (fileNames!![i] != null) {
                val newFile = File(tmpDir, fileNames!![i]!!)
                if (isInsideDir(tmpDir, newFile)) {
                    file?.copyTo(newFile, true)
                    newFiles.add(i, newFile)
                }
            }
        }
        files = newFiles.toTypedArray()
    }

    /**
     * Compares canonical paths, so .. segments and symlinks are resolved first; for example ../x
     * under /tmp/d becomes /tmp/x and fails. The added separator stops a sibling such as /tmp/d2
     * from matching.
     */
    private fun isInsideDir(dir: File, file: File): Boolean {
        val base = dir.canonicalFile
        val target = file.canonicalFile
        return target != base && target.path.startsWith(base.path + File.separator)
    }
}
