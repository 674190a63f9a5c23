/*
 * Copies the downloaded firmware body into the mapper's apkFile in 1024-byte chunks. After each
 * chunk it emits a FirmwareUpgradeModel with the FileSize header, the body's content length and
 * the bytes written so far, and it completes when the copy ends. A missing body ends the stream
 * with UnknownException.
 */
package com.galtario.volterman2.services

import com.galtario.volterman2.model.FirmwareUpgradeModel
import com.galtario.volterman2.utils.UnknownException

import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

import java.io.FileOutputStream

import okhttp3.ResponseBody

import retrofit2.Response

internal class FirmwareDownloadOnSubscribe(
    private val mapper: FirmwareDownloadMapper,
    private val response: Response<ResponseBody>
) : ObservableOnSubscribe<FirmwareUpgradeModel> {
    override fun subscribe(emitter: ObservableEmitter<FirmwareUpgradeModel>) {
        var progress: Long = 0

        // A missing FileSize header shows up only at the first chunk, where the !! throws inside
        // the try, so the error reaches the emitter through handleErrors.
        val fileSize = response.headers()["FileSize"]
        val contentLength = response.body()?.contentLength()

        val inputStream = response.body()?.byteStream()
        val outputStream = FileOutputStream(mapper.apkFile)

        if (inputStream == null) {
            emitter.onError(UnknownException())
            return
        }

        try {
            inputStream.use { input ->
                outputStream.use { output ->
                    val data = ByteArray(1024)
                    while (true) {
                        val count = input.read(data)
                        // read returns -1 at the end of the stream; a count of zero also ends the
                        // copy.
                        if (count <= 0) {
                            break
                        }
                        // Progress is cumulative: reads of 1024, 1024 and 300 bytes emit 1024,
                        // 2048 and 2348.
                        progress += count
                        output.write(data, 0, count)
                        emitter.onNext(
                            FirmwareUpgradeModel(
                                fileSize!!,
                                contentLength!!,
                                progress
                            )
                        )
                    }
                    emitter.onComplete()
                }
            }
        } catch (exc: Exception) {
            // Any exception while reading, writing or building a model is mapped by the service
            // before it ends the stream.
            emitter.onError(mapper.service.handleErrors(exc))
        }
    }
}
