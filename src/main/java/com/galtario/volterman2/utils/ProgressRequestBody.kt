/*
 * Counts bytes as the wrapped body writes them. writeTo puts a buffered ForwardingSink between the
 * body and the real sink, and the listener runs after every chunk that passes through it.
 */
package com.galtario.volterman2.utils

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink
import okio.Buffer
import okio.ForwardingSink
import okio.buffer

/**
 * Wraps a request body and reports the bytes written so far and the total after each write.
 */
class ProgressRequestBody(
    private val body: RequestBody,
    private val listener: (downloadedBytes: Long, totalBytes: Long) -> Unit
) : RequestBody() {

    override fun contentType(): MediaType? = body.contentType()

    override fun contentLength(): Long = body.contentLength()

    override fun writeTo(sink: BufferedSink) {
        // If the wrapped body cannot tell its size this is -1, and every listener call then passes
        // -1 as the total.
        val total = contentLength()
        var written = 0L
        val countingSink = object : ForwardingSink(sink) {
            override fun write(source: Buffer, byteCount: Long) {
                super.write(source, byteCount)
                written += byteCount
                listener(written, total)
            }
        }.buffer()
        body.writeTo(countingSink)
        // Bytes still held in the wrapper's buffer are pushed, and reported, only by this flush.
        countingSink.flush()
    }
}
