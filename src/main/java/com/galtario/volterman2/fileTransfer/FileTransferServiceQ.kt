/*
 * Uploads files and firmware to a device's HTTP server on port 8080 and downloads files from it,
 * with each request sent over a caller-supplied Android Network. Uploads build a
 * multipart/form-data body by hand: text headers go through a PrintWriter, and the file bytes go
 * straight to the connection stream through ObservableOutputStream. Each public method returns a
 * cold Observable whose work runs when it is subscribed. Download methods loop over paths and emit
 * one File per successful transfer into a shared emitter. Non-200 upload replies are parsed from
 * JSON into a WalletException.
 */
package com.galtario.volterman2.fileTransfer

import android.net.Network
import android.net.Uri
import android.util.Log
import com.google.gson.Gson
import com.galtario.volterman2.services.responses.WalletErrorResponse
import com.galtario.volterman2.utils.FirmwareUtils
import com.galtario.volterman2.utils.WalletException
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import java.io.File
import java.io.FileInputStream
import java.io.InterruptedIOException
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.util.Locale

object FileTransferServiceQ {
    private const val TAG = "FileTransferServiceQ"
    /**
     * Every template takes the device host as its first %s, so callers pass ipAddress first and
     * the encoded query values after it.
     */
    private const val UploadFile = "http://%s:8080/sendFile?name=%s&path=%s"
    private const val UploadFirmware = "http://%s:8080/uploadUpdate?sha1=%s"
    private const val GetLocalFiles = "http://%s:8080/getLocalFiles"
    private const val DownloadFile = "http://%s:8080/downloadFile?file=%s"
    private const val DownloadLocalFile = "http://%s:8080/getLocalPicture?name=%s"
    /**
     * Multipart framing lines must end in CRLF, not a bare newline.
     */
    private const val LINE_FEED = "\r\n"

    /**
     * Emits each value the ObservableOutputStream callback reports while the file is copied, then
     * completes once the server answers 200.
     */
    fun uploadFile(
        network: Network,
        ipAddress: String,
        name: String,
        path: String,
        file: File
    ): Observable<Long> =
        Observable.create<Long> { mainEmitter ->
            val boundary = "===" + System.currentTimeMillis() + "==="

            // Uri.encode escapes reserved characters, so a name "a b.jpg" becomes "a%20b.jpg" and
            // a path "/sd/x" becomes "%2Fsd%2Fx" in the query.
            val uploadUrl = UploadFile.format(ipAddress, Uri.encode(name), Uri.encode(path))
            val uploadURL = URL(uploadUrl)
            // Opening through Network binds the socket to that network instead of the process
            // default.
            val connection = network.openConnection(uploadURL) as HttpURLConnection
            connection.run {
                useCaches = false
                doOutput = true
                doInput = true
                requestMethod = "POST"
                setRequestProperty("Connection", "Keep-Alive")
                setRequestProperty("Cache-Control", "no-cache")
                setRequestProperty(
                    "Content-Type",
                    "multipart/form-data; boundary=$boundary"
                )
            }

            // Body layout: "--boundary", part headers, a blank line, the raw file bytes, CRLF,
            // then "--boundary--" closes the body.
            connection.outputStream.use { outputStream ->
                PrintWriter(OutputStreamWriter(outputStream), true).use { writer ->
                    writer.append("--$boundary").append(LINE_FEED)
                    writer.append("Content-Disposition: form-data; name=\"file\"; filename=\"$name\"")
                        .append(LINE_FEED)
                    writer.append("Content-Type: ${URLConnection.guessContentTypeFromName(name)}")
                        .append(LINE_FEED)
                    writer.append("Content-Transfer-Encoding: binary").append(LINE_FEED)
                    writer.append(LINE_FEED)
                    // PrintWriter buffers text and its autoflush only fires on println or format,
                    // so this flush must happen before any raw bytes are written, or the headers
                    // would land after the file data.
                    writer.flush()
                    // The callback's Long is logged and forwarded as the Observable's next item.
                    ObservableOutputStream(outputStream) {
                        Log.d(TAG, "Uploaded: $it")
                        mainEmitter.onNext(it)
                    }.use { out ->
                        FileInputStream(file).use {
                            it.copyTo(out)
                        }
                    }
                    // The flush pushes the CRLF out before the closing boundary; leaving the
                    // writer's use block flushes and closes the stream, which ends the request
                    // body.
                    writer.append(LINE_FEED).flush()
                    writer.append("--" + boundary + "--").append(LINE_FEED)
                }
            }

            // Reading responseCode finishes the request and blocks until the server replies.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                val errorStream = connection.errorStream
                val res = StringBuilder()
                errorStream.use {
                    it.bufferedReader().use { reader ->
                        var line = reader.readLine()
                        while (line != null) {
                            res.append(line)
                            line = reader.readLine()
                        }
                    }
                }

                // Error lines are concatenated without separators, which is harmless for JSON, and
                // the result is parsed as WalletErrorResponse.
                val walletErrorResponse = Gson().fromJson<WalletErrorResponse>(
                    res.toString(),
                    WalletErrorResponse::class.java
                )

                mainEmitter.onError(WalletException(walletErrorResponse))
                connection.disconnect()
                mainEmitter.onComplete()
            } else {
                connection.disconnect()
                mainEmitter.onComplete()
            }
        }

    /**
     * Same multipart upload as uploadFile, but progress is only logged, and a single true is
     * emitted when the server replies 200.
     */
    fun uploadFirmware(
        network: Network,
        ipAddress: String,
        file: File
    ): Observable<Boolean> =
        Observable.create<Boolean> { mainEmitter ->
            // The checksum is taken over the file length as a string
            val checksum = FirmwareUtils.sha1(file.length().toString())!!
            val boundary = "===" + System.currentTimeMillis() + "==="

            // The SHA-1 hex string goes unescaped into the sha1 query parameter.
            val uploadUrl = UploadFirmware.format(ipAddress, checksum)
            val uploadURL = URL(uploadUrl)
            val connection = network.openConnection(uploadURL) as HttpURLConnection
            connection.run {
                useCaches = false
                doOutput = true
                doInput = true
                requestMethod = "POST"
                setRequestProperty("Connection", "Keep-Alive")
                setRequestProperty("Cache-Control", "no-cache")
                setRequestProperty(
                    "Content-Type",
                    "multipart/form-data; boundary=$boundary"
                )
            }

            connection.outputStream.use { outputStream ->
                PrintWriter(
                    OutputStreamWriter(connection.outputStream),
                    true
                ).use { writer ->
                    writer.append("--$boundary").append(LINE_FEED)
                    writer.append("Content-Disposition: form-data; name=\"file\"; filename=\"${file.name}\"")
                        .append(LINE_FEED)
                    writer.append("Content-Type: ${URLConnection.guessContentTypeFromName(file.name)}")
                        .append(
                            LINE_FEED
                        )
                    writer.append("Content-Transfer-Encoding: binary").append(
                        LINE_FEED
                    )
                    writer.append(LINE_FEED)
                    writer.flush()
                    ObservableOutputStream(outputStream) {
                        Log.d(TAG, "Uploaded: $it")
                    }.use { out ->
                        FileInputStream(file).use {
                            it.copyTo(out)
                        }
                    }
                    // Pushes any bytes still held by the stream before the trailing CRLF is
                    // written through the writer.
                    outputStream.flush()
                    writer.append(LINE_FEED).flush()
                    writer.append("--" + boundary + "--").append(LINE_FEED)
                }
            }

            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                val errorStream = connection.errorStream
                val res = StringBuilder()
                errorStream.use {
                    it.bufferedReader().use { reader ->
                        var line = reader.readLine()
                        while (line != null) {
                            res.append(line)
                            line = reader.readLine()
                        }
                    }
                }

                val walletErrorResponse = Gson().fromJson<WalletErrorResponse>(
                    res.toString(),
                    WalletErrorResponse::class.java
                )

                mainEmitter.onError(WalletException(walletErrorResponse))
                connection.disconnect()
                mainEmitter.onComplete()
            } else {
                mainEmitter.onNext(true)
                connection.disconnect()
                mainEmitter.onComplete()
            }
        }

    /**
     * Asks the device for its file list, then downloads each listed name in order. Each file is
     * emitted as it lands in output, and the stream completes after the last one.
     */
    fun downloadLocalFiles(
        network: Network,
        output: File,
        ipAddress: String
    ): Observable<File> =
        Observable.create<File> { mainEmitter ->
            getLocalFiles(network, ipAddress).subscribe(
                { files ->
                    for (path in files) {
                        downloadLocalFile(mainEmitter, network, output, ipAddress, path)
                    }
                    mainEmitter.onComplete()
                }, {
                    // Any failure while listing, whether a non-200 status or a parse error, is
                    // reported as the same generic message.
                    mainEmitter.onError(Exception("File not found"))
                }
            )
        }

    /**
     * Downloads each given path in array order into output; an empty array completes at once with
     * no items.
     */
    fun downloadFiles(
        network: Network,
        output: File,
        ipAddress: String,
        paths: Array<String>
    ): Observable<File> =
        Observable.create<File> { mainEmitter ->
            for (path in paths) {
                downloadFile(mainEmitter, network, output, ipAddress, path)
            }
            mainEmitter.onComplete()
        }

    /**
     * Fetches the device's file list as JSON and emits only the name of each entry, as one array.
     */
    private fun getLocalFiles(network: Network, ipAddress: String): Observable<Array<String>> =
        Observable.create<Array<String>> { mainEmitter ->
            val getFilesUrl = GetLocalFiles.format(ipAddress)
            val con: HttpURLConnection = network.openConnection(URL(getFilesUrl)) as HttpURLConnection
            con.requestMethod = "GET"
            con.connect()
            if (con.responseCode == HttpURLConnection.HTTP_OK) {
                val result = StringBuilder()
                con.inputStream.use {
                    it.bufferedReader().use { reader ->
                        var line = reader.readLine()
                        while (line != null) {
                            result.append(line)
                            line = reader.readLine()
                        }
                    }
                }

                // Gson maps the body onto FilesResponse; the stream of lines was joined without
                // newlines, so the JSON must not rely on line breaks inside strings.
                val filesResponse = Gson().fromJson(result.toString(), FilesResponse::class.java)
                mainEmitter.onNext(filesResponse.files.map { it.name }.toTypedArray())
                con.disconnect()
                mainEmitter.onComplete()
            } else {
                mainEmitter.onError(Exception("File not found"))
                con.disconnect()
                mainEmitter.onComplete()
            }
        }

    /**
     * Fetches one file through getLocalPicture and writes it under output, keeping the name's
     * original case.
     */
    private fun downloadLocalFile(
        mainEmitter: ObservableEmitter<File>,
        network: Network,
        output: File,
        ipAddress: String,
        filePath: String,
    ) {
        val downloadFileUrl = DownloadLocalFile.format(ipAddress, Uri.encode(filePath))
        val con: HttpURLConnection = network.openConnection(URL(downloadFileUrl)) as HttpURLConnection
        con.requestMethod = "GET"
        con.connect()
        if (con.responseCode == HttpURLConnection.HTTP_OK) {
            // Only an interrupted or timed-out read is caught here; other IOExceptions propagate
            // out of the create block, and RxJava routes them to the subscriber as an error.
            try {
                // Keeps the text after the last slash, so "DCIM/IMG_01.JPG" gives "IMG_01.JPG";
                // with no slash, lastIndexOf returns -1 and the whole string is kept.
                val fileName = filePath.substring(filePath.lastIndexOf('/') + 1)
                val file = File(output, fileName)
                con.inputStream.use { input ->
                    file.outputStream().use { out ->
                        input.copyTo(out)
                    }
                }

                // Emitted only after both streams are closed, so the file is complete on disk when
                // subscribers see it.
                mainEmitter.onNext(file)
            } catch (e: InterruptedIOException) {
                mainEmitter.onError(Exception("File not found"))
                Log.d(TAG, "copyTo", e)
            }
        } else {
            mainEmitter.onError(Exception("File not found"))
        }
        // Reached on both the success path and the non-200 path, releasing the connection in each
        // case.
        con.disconnect()
    }

    /**
     * Like downloadLocalFile, but it uses the downloadFile endpoint, lowercases the saved name and
     * passes the original timeout exception to onError.
     */
    private fun downloadFile(
        mainEmitter: ObservableEmitter<File>,
        network: Network,
        output: File,
        ipAddress: String,
        filePath: String,
    ) {
        val downloadFileUrl = DownloadFile.format(ipAddress, Uri.encode(filePath))
        val con: HttpURLConnection = network.openConnection(URL(downloadFileUrl)) as HttpURLConnection
        con.requestMethod = "GET"
        con.connect()
        if (con.responseCode == HttpURLConnection.HTTP_OK) {
            try {
                // Lowercasing uses the default locale, so "DCIM/IMG_01.JPG" is saved as
                // "img_01.jpg"; names that differ only in case map to the same file.
                val fileName =
                    filePath.substring(filePath.lastIndexOf('/') + 1).lowercase(Locale.getDefault())
                val file = File(output, fileName)
                con.inputStream.use { input ->
                    file.outputStream().use { out ->
                        input.copyTo(out)
                    }
                }

                mainEmitter.onNext(file)
            } catch (e: InterruptedIOException) {
                mainEmitter.onError(e)
                Log.d(TAG, "copyTo", e)
            }
        } else {
            mainEmitter.onError(Exception("File not found"))
        }
        con.disconnect()
    }
}
