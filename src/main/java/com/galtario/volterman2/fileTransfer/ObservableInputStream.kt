/*
 * Passes reads through to another stream, keeps a running total of bytes read and hands that total
 * to a callback after every read call. End of stream adds nothing to the total but still reports
 * it.
 */
package com.galtario.volterman2.fileTransfer

import java.io.InputStream

class ObservableInputStream(
    private val wrapped: InputStream,
    private val onBytesRead: (Long) -> Unit
) : InputStream() {
    private var bytesRead = 0L

    override fun read(): Int {
        val byte = wrapped.read()
        if (byte > -1) bytesRead++
        onBytesRead(bytesRead)
        return byte
    }

    override fun read(b: ByteArray): Int {
        val read = wrapped.read(b)
        if (read > -1) bytesRead += read
        onBytesRead(bytesRead)
        return read
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        val read = wrapped.read(b, off, len)
        if (read > -1) bytesRead += read
        onBytesRead(bytesRead)
        return read
    }

    override fun close() {
        wrapped.close()
    }
}
