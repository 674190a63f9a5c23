/*
 * Request that asks the peer for the memory files at the given paths, sent as one comma-joined
 * string behind a 4-byte big-endian byte count.
 */
package com.galtario.volterman2.wifiDirect

import io.reactivex.Observable

import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.charset.Charset

class DownloadMemoryFile(private val paths: Array<String>) : P2PRequest(P2PAction.DownloadMemoryFile) {
    override fun writeData(outputStream: OutputStream): Observable<Int> {
        return Observable.create {
            val joined = paths.joinToString(",")
            val bytes = joined.toByteArray(Charset.defaultCharset())
            outputStream.write(ByteBuffer.allocate(4).putInt(bytes.size).array())
            outputStream.write(bytes)
            outputStream.flush()
            // Reports the bytes written, for example paths a and bc join to a,bc, 4 bytes, so 8 is
            // emitted.
            it.onNext(bytes.size + 4)
        }
    }

    override fun length(): Int {
        return headerLength + 4 + paths.joinToString(",").length
    }
}
