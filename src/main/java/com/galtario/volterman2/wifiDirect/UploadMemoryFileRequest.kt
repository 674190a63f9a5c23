/*
 * Request that uploads a file together with a target path and name. The body has three
 * length-prefixed fields in order: the path bytes, the name bytes, then the file through
 * writeFile. Progress is emitted after each text field and after each file chunk.
 */
package com.galtario.volterman2.wifiDirect

import io.reactivex.Observable

import java.io.File
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.charset.Charset

class UploadMemoryFileRequest(val path: String, val name: String, val file: File) : P2PRequest(P2PAction.UploadMemoryFile) {
    override fun length(): Int {
        // Example: path /a (2 bytes), name b (1 byte) and a 100-byte file give 8+4+2+4+1+4+100 =
        // 123.
        return headerLength + 4 + path.toByteArray(Charset.defaultCharset()).size + 4 + name.toByteArray(Charset.defaultCharset()).size + 4 + file.length().toInt()
    }

    override fun writeData(outputStream: OutputStream): Observable<Int> {
        return Observable.create {
            val pathBytes = path.toByteArray(Charset.defaultCharset())
            outputStream.write(ByteBuffer.allocate(4).putInt(pathBytes.size).array())
            outputStream.write(pathBytes)
            outputStream.flush()
            it.onNext(pathBytes.size + 4)

            val nameBytes = name.toByteArray(Charset.defaultCharset())
            outputStream.write(ByteBuffer.allocate(4).putInt(nameBytes.size).array())
            outputStream.write(nameBytes)
            outputStream.flush()
            it.onNext(nameBytes.size + 4)

            writeFile(file, outputStream, it)
        }
    }
}
