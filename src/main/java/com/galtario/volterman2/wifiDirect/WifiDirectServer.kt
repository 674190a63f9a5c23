/*
 * Accepts one peer on port 9999, reads length-prefixed messages from it and writes requests to it.
 * start() blocks in accept and then runs handleClient's read loop on the calling thread. The loop
 * runs until the stream ends, a read fails or stop() clears running; both sockets are then closed,
 * so an instance serves one connection. Until handleClient sets writer, sendData writes nothing.
 * Progress goes to the service's state subject, and only the Connected event goes to the subject
 * passed in.
 */
package com.galtario.volterman2.wifiDirect

import android.util.Log
import com.galtario.volterman2.services.WifiDirectService
import io.reactivex.subjects.BehaviorSubject
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer

class WifiDirectServer(
    private val state: BehaviorSubject<WifiDirectProgress>,
    private val wifiDirectService: WifiDirectService
) {
    /**
     * Binds when the object is constructed, so construction throws if the port cannot be bound.
     */
    private val server = ServerSocket(9999)
    private var client: Socket? = null
    private var reader: InputStream? = null
    private var writer: OutputStream? = null
    private var running = false

    fun start() {
        Log.d("+WIFIDIRECT+", "STARTING WifiDirectServer")
        try {
            client = server.accept()
            handleClient()
        } catch (e: Exception) {
            Log.e("+WIFIDIRECT+", "WifiDirectServer.start", e)
        }
    }

    fun stop() {
        Log.d("+WIFIDIRECT+", "STOPPING WifiDirectServer")
        // Clearing running only ends the loop after the current read returns; closing the sockets
        // is what unblocks a pending accept or read.
        running = false
        try {
            client?.close()
        } catch (e: Exception) {
        }
        try {
            server.close()
        } catch (e: Exception) {
        }
    }

    @Synchronized
    fun sendData(request: P2PRequest) {
        val total = request.length()
        val progress = WifiDirectProgress(WifiDirectState.Processing, total = total)
        wifiDirectService.state.onNext(progress)
        sendByteArray(request.getHeader())
        // Each byte count emitted by writeData is added to the one progress object, which is
        // re-emitted; errors are only printed.
        writer?.let {
            request.writeData(it).subscribe({
                progress.incrementSize(it)
                wifiDirectService.state.onNext(progress)
            }, {
                it.printStackTrace()
            })
        }
    }

    @Synchronized
    private fun sendByteArray(bytes: ByteArray) {
        writer?.write(bytes)
        writer?.flush()
    }

    private fun handleClient() {
        Log.d("+WIFIDIRECT+", "++++++++++++++++++ handleClient")
        reader = client?.getInputStream()
        writer = client?.getOutputStream()
        running = true
        state.onNext(WifiDirectProgress(WifiDirectState.Connected))
        var buffer = ByteArray(1024)
        var data = P2PResponse()
        var dataProgress = WifiDirectProgress(WifiDirectState.Processing)
        var dataSize = 0
        var expectedSize = 0
        // The first chunk of a message starts with a 4-byte big-endian size. For example, a size
        // of 2500 read as 1024, 1024 and 452 bytes completes on the third read.
        while (running) {
            try {
                reader?.let {
                    var read = it.read(buffer)
                    if (read < 0) {
                        running = false
                        return@let
                    }
                    dataSize += read
                    if (expectedSize == 0) {
                        // The first 4 bytes of a message hold its total size
                        val byteBuffer = ByteBuffer.wrap(buffer, 0, 4)
                        expectedSize = byteBuffer.int
                        // A zero or negative size throws, and the catch below ends the loop.
                        if (expectedSize <= 0) {
                            throw IOException("Invalid message size: $expectedSize")
                        }
                        data = P2PResponse()
                        data.dataSize = expectedSize
                        dataProgress = WifiDirectProgress(WifiDirectState.Processing, total = expectedSize)
                        wifiDirectService.state.onNext(dataProgress)
                        Log.d("+WIFIDIRECT+", "Data count: $expectedSize")
                    }
                    dataProgress.incrementSize(read)
                    wifiDirectService.state.onNext(dataProgress)
                    Log.d("+WIFIDIRECT+", "read: $dataSize")
                    // A read carrying bytes past the announced size, including the start of a
                    // following message, ends the connection.
                    if (dataSize > expectedSize) {
                        throw IOException("Received $dataSize bytes, expected $expectedSize")
                    }
                    // IntRange is inclusive, so the slice is exactly the bytes just read; on the
                    // first chunk this includes the 4 size bytes.
                    read -= 1
                    data.appendData(buffer.sliceArray(IntRange(0, read)))
                    if (dataSize == expectedSize) {
                        // Resetting expectedSize makes the next read parse a new size header.
                        expectedSize = 0
                        buffer = ByteArray(1024)
                        handleReceivedData(data)
                        dataSize = 0
                        expectedSize = 0
                    }
                }
            } catch (e: Exception) {
                running = false
                e.printStackTrace()
            }
        }
        Log.d("+WIFIDIRECT+", "++++++++++++++++++ closing client and server")
        try {
            client?.close()
        } catch (e: Exception) {}
        try {
            server.close()
        } catch (e: Exception) {}
    }

    /**
     * Ok and Error end the service process. The download actions call moveFiles before passing the
     * files on. requireNoNulls throws on a null entry, which ends handleClient's loop, and other
     * actions are ignored.
     */
    private fun handleReceivedData(data: P2PResponse) {
        when (data.action) {
            P2PAction.Ok -> {
                wifiDirectService.stopProcess()
            }
            P2PAction.Error -> {
                wifiDirectService.stopProcess(P2PMessage(P2PAction.Error, ""))
            }
            P2PAction.DownloadLocalFiles -> {
                data.moveFiles()
                wifiDirectService.stopProcess(
                    P2PMessage(
                        P2PAction.DownloadLocalFiles,
                        files = data.files?.requireNoNulls()
                    )
                )
            }
            P2PAction.DownloadMemoryFile -> {
                data.moveFiles()
                wifiDirectService.stopProcess(
                    P2PMessage(
                        P2PAction.DownloadMemoryFile,
                        files = data.files?.requireNoNulls()
                    )
                )
            }
            else -> {
            }
        }
    }
}
