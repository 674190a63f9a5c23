/*
 * Request that uploads a firmware file: the body is a length-prefixed sha1 string, then the file
 * with its 4-byte size through writeFile. length() counts the header, both prefixes and both
 * payloads, so the header total matches the bytes written.
 */
package com.galtario.volterman2.wifiDirect

import com.galtario.volterman2.utils.FirmwareUtils

import io.reactivex.Observable

import java.io.File
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.charset.Charset

class UploadFirmwareRequest(val file: File) : P2PRequest(P2PAction.UploadFirmware) {
    /**
     * Computed from the file's length written as text; the !! throws during construction if sha1
     * returns null.
     */
    private val sha1 = FirmwareUtils.sha1(file.length().toString())!!

    override fun length(): Int {
        return headerLength + 4 + sha1.toByteArray(Charset.defaultCharset()).size + 4 + file.length().toInt()
    }

    override fun writeData(outputStream: OutputStream): Observable<Int> {
        return Observable.create {
            val name = sha1.toByteArray(Charset.defaultCharset())
            outputStream.write(ByteBuffer.allocate(4).putInt(name.size).array())
            outputStream.write(name)
            outputStream.flush()
            it.onNext(name.size + 4)
            writeFile(file, outputStream, it)
        }
    }
}
