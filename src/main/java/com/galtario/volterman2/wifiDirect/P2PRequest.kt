/*
 * Base for outgoing requests: a subclass gives its total length and streams its body, while this
 * class builds the header and streams files. The header is the total length, header included, then
 * the action code, both big-endian ints. writeFile sends a 4-byte file size, then the content in 8
 * KiB chunks, and emits each chunk's byte count as progress.
 */
package com.galtario.volterman2.wifiDirect

import io.reactivex.Observable
import io.reactivex.ObservableEmitter

import java.io.File
import java.io.OutputStream
import java.nio.ByteBuffer

abstract class P2PRequest(val action: P2PAction) {
    protected val headerLength = 8 //8 bytes: 4 for length of data and 4 for action
    abstract fun length(): Int
    abstract fun writeData(outputStream: OutputStream): Observable<Int>

    fun getHeader() : ByteArray {
        val bytes =  ByteBuffer.allocate(headerLength)
        bytes.putInt(length()).putInt(action.code)
        return bytes.array()
    }

    protected fun writeFile(file: File, outputStream: OutputStream, emitter: ObservableEmitter<Int>){
        outputStream.write(ByteBuffer.allocate(4).putInt(file.length().toInt()).array())
        file.inputStream().use {
            val buffer = ByteArray(8 * 1024)
            var read = it.read(buffer)
            // read returns -1 at end of stream, which ends the loop.
            while (read >= 0) {
                outputStream.write(buffer, 0, read)
                outputStream.flush()
                emitter.onNext(read)
                read = it.read(buffer)
            }
        }
    }
}
