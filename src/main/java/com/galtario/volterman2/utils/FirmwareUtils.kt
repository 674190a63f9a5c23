/*
 * Locates the downloaded update APK in a private app directory, deletes it, and checks it against
 * a SHA-1 string sent by the server.
 */
package com.galtario.volterman2.utils

import android.content.Context
import java.io.File
import java.security.MessageDigest
import java.util.Locale

class FirmwareUtils(var context: Context) {

    private val firmwareDir: File = context.getDir(Folders.FIRMWARE_UPDATE, Context.MODE_PRIVATE)

    /**
     * The digest is taken over the file length written as decimal text, not over the file bytes: a
     * 2048-byte file hashes the string 2048. A missing file has length 0, and a null digest never
     * matches.
     */
    fun isApkValid(sha1FromServer: String): Boolean {
        val fileLength = apk.length()
        val actualSha1 = sha1(fileLength.toString())
        return actualSha1 == sha1FromServer
    }

    fun deleteAPK() {
        apk.delete()
    }

    /**
     * Each access builds a new File for a fixed name in firmwareDir, whether or not that file
     * exists.
     */
    val apk: File get() = File(firmwareDir, "Volterman.apk")

    companion object {

        const val FILE_NOT_EXISTS = "fileNotExists"
        const val FILE_ALREADY_EXISTS = "fileAlreadyExists"
        const val WRONG_SIZE = "wrongFileSize"

        fun sha1(clearString: String): String? {
            return try {
                val messageDigest = MessageDigest.getInstance("SHA-1")
                messageDigest.update(clearString.toByteArray(charset("UTF-8")))
                byteArrayToString(messageDigest.digest())
            } catch (e: Exception) {
                e.printStackTrace()
                // Any failure, such as the algorithm being unavailable, yields null instead of
                // throwing.
                null
            }

        }

        private fun byteArrayToString(array: ByteArray): String {
            val builder = StringBuilder()
            for (b in array) {
                // Each byte becomes two lowercase hex digits, so a SHA-1 digest yields 40
                // characters.
                builder.append(String.format(Locale.getDefault(), "%02x", b))
            }
            return builder.toString()
        }
    }
}
