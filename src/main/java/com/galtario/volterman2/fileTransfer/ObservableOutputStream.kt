/*
 * Passes writes through to another stream and reports the running byte total to a callback after
 * each write returns. A write that throws leaves the total unchanged; for example, writing 10
 * bytes and then 5 reports 10, then 15.
 */
package com.galtario.volterman2.fileTransfer

import java.io.OutputStream

class ObservableOutputStream(
    private val wrapped: OutputStream,
    private val onBytesWritten: (Long) -> Unit
) :
    OutputStream() {
    private var bytesWritten = 0L

    override fun write(b: Int) {
        wrapped.write(b)
        bytesWritten++
        onBytesWritten.invoke(bytesWritten)
    }

    override fun write(b: ByteArray) {
        wrapped.write(b)
        bytesWritten += b.size
        onBytesWritten.invoke(bytesWritten)
    }

    override fun write(b: ByteArray, off: Int, len: Int) {
        wrapped.write(b, off, len)
        bytesWritten += len
        onBytesWritten.invoke(bytesWritten)
    }

    override fun flush() {
        wrapped.flush()
    }

    // Leaves the wrapped stream open.
    override fun close() {
    }
}
