/*
 * Moves files over HTTP between the app and a device reached by IP address on port 8080: multipart
 * uploads of firmware and ordinary files, downloads of named files, and downloads of every file
 * the device lists as local. Each public method fills a URL template with the IP, then wraps a
 * call on the Retrofit-built FileTransferAPI in Observable.create, relaying results and errors to
 * the outer emitter. Downloaded bodies are streamed into files that fileInside resolves within the
 * output folder. downloadLocalFiles first fetches the file list through localFiles, then downloads
 * each listed name.
 */
package com.galtario.volterman2.fileTransfer

import android.util.Log
import com.google.gson.Gson
import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import com.galtario.volterman2.services.responses.WalletErrorResponse
import com.galtario.volterman2.utils.FirmwareUtils
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.IOException
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okio.buffer
import okio.sink
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object FileTransferService {
    private const val UPLOAD_FIRMWARE =
        "http://%s:8080/uploadUpdate"
    private const val UPLOAD_FILE =
        "http://%s:8080/sendFile"
    private const val DOWNLOAD_FILE =
        "http://%s:8080/downloadFile"
    private const val DOWNLOAD_LOCAL_FILE =
        "http://%s:8080/getLocalPicture"
    private const val LOCAL_FILES_LIST =
        "http://%s:8080/getLocalFiles"

    /**
     * Each request below receives a complete URL formatted from these templates.
     */
    private val retrofit = Retrofit.Builder().baseUrl("https://api.vendor.example")
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .addConverterFactory(GsonConverterFactory.create())

    /**
     * One API instance is built when the object is first used and is shared by every method.
     */
    private val fileTransferService: FileTransferAPI =
        retrofit.build().create(FileTransferAPI::class.java)

    fun uploadFirmware(ipAddress: String, file: File): Observable<Boolean> {
        val url = String.format(
            UPLOAD_FIRMWARE,
            ipAddress
        )
        val fileStream =
            MultipartBody.Part.createFormData("file", file.name, file.asRequestBody())
        // The decimal text of the file length, e.g. "1024" for a 1024-byte file, is what gets
        // passed to FirmwareUtils.sha1; the !! throws if that returns null.
        val sha1 = FirmwareUtils.sha1(file.length().toString())!!
        return Observable.create { mainEmitter ->
            fileTransferService.uploadFirmware(url, sha1, fileStream)
                .subscribeOn(Schedulers.io())
                .subscribe({

                    // A successful response emits true; a failed one emits nothing, and only
                    // statuses with an entry in firmwareExceptions become an error.
                    when (it.isSuccessful) {
                        true -> mainEmitter.onNext(true)
                        false -> {
                            val errorBody = it.errorBody()?.string()
                            val response = try {
                                Gson().fromJson(errorBody, WalletErrorResponse::class.java)
                            } catch (ex: Exception) {
                                Gson().fromJson(errorBody, WalletErrorResponse::class.java) ?: WalletErrorResponse()
                            }
                            firmwareExceptions[response.status]?.let { ex ->
                                mainEmitter.onError(
                                    ex
                                )
                            }
                        }
                    }
                    // Reached for failed responses too, so an unmapped status ends the stream with
                    // no value and no error.
                    mainEmitter.onComplete()
                }, {
                    mainEmitter.onError(it)
                })

        }
    }

    fun uploadFile(
        ipAddress: String,
        name: String,
        path: String,
        file: File
    ): Observable<Boolean> {
        val url = String.format(
            UPLOAD_FILE,
            ipAddress
        )
        val fileStream =
            MultipartBody.Part.createFormData("file", file.name, file.asRequestBody())
        return Observable.create { mainEmitter ->
            fileTransferService.uploadFile(url, name, path, fileStream)
                .subscribeOn(Schedulers.io())
                .subscribe({
                    mainEmitter.onNext(true)
                    mainEmitter.onComplete()
                }, {
                    mainEmitter.onError(it)
                })
        }
    }

    /**
     * Each path becomes its own request; every saved file is emitted as its body finishes, and any
     * single failure errors the whole stream.
     */
    fun downloadFiles(output: File, ipAddress: String, paths: Array<String>): Observable<File> {
        val url = String.format(
            DOWNLOAD_FILE,
            ipAddress
        )
        return Observable.create{ mainEmitter ->
            Observable.fromIterable(paths.asIterable())
                .subscribe({ name ->
                    fileTransferService.downloadFile(url, name)
                        .subscribeOn(Schedulers.io())
                        .subscribe({
                            // Only the part after the last '/' is kept, so "logs/2/photo.jpg" is
                            // saved as "photo.jpg" directly inside output.
                            val file = fileInside(output, name.substring(name.lastIndexOf('/') + 1))
                            // use closes the sink even if writing throws, and a null body makes !!
                            // throw inside the callback.
                            file.sink().buffer().use { sink ->
                                sink.writeAll(it.body()!!.source())
                            }
                            mainEmitter.onNext(file)
                        }, {
                            mainEmitter.onError(it)
                        })
                }, {
                    mainEmitter.onError(it)
                })
        }
    }

    fun downloadLocalFiles(output: File, ipAddress: String): Observable<File> {
        val url = String.format(
            DOWNLOAD_LOCAL_FILE,
            ipAddress
        )
        return Observable.create { mainEmitter ->
            localFiles(ipAddress)
                .map { arr ->
                    arr.map {
                        it.name
                    }
                }
                .subscribe({ fileNames ->
                    // Completes once every listed file has either been saved or failed.
                    var current = 0
                    // An empty list would never reach the counter check below, so completion is
                    // signalled here.
                    if (fileNames.isEmpty()) mainEmitter.onComplete()
                    Observable.fromIterable(fileNames)
                        .subscribe({ name ->
                            fileTransferService.downloadLocalFile(url, name)
                                .subscribe({
                                    val file = fileInside(output, name)
                                    file.sink().buffer().use { sink ->
                                        sink.writeAll(it.body()!!.source())
                                    }
                                    current++
                                    mainEmitter.onNext(file)
                                    if (current == fileNames.size) {
                                        mainEmitter.onComplete()
                                    }
                                }, {
                                    current++
                                    mainEmitter.onError(it)
                                    if (current == fileNames.size) {
                                        mainEmitter.onComplete()
                                    }
                                })
                        }, {
                            mainEmitter.onError(it)
                        })
                }, {
                    mainEmitter.onError(it)
                })
        }
    }

    /**
     * Both paths are canonicalised, resolving ".." and symlinks, before the prefix check; base
     * /data/out with name "../x" resolves to /data/x, which fails the "/data/out/" prefix and
     * throws.
     */
    private fun fileInside(base: File, name: String): File {
        val baseDir = base.canonicalFile
        val file = File(baseDir, name).canonicalFile
        // Trimming the trailing separator before appending one gives a single separator even when
        // baseDir is the root, and an empty name resolves to baseDir itself, which lacks the
        // trailing separator and is rejected.
        if (!file.path.startsWith(baseDir.path.trimEnd(File.separatorChar) + File.separator)) {
            throw IOException("File name resolves outside of output folder: $name")
        }
        return file
    }

    /**
     * Emits the device's whole file array as one item, then completes.
     */
    private fun localFiles(ipAddress: String): Observable<Array<FileResponse>> {
        val url = String.format(
            LOCAL_FILES_LIST,
            ipAddress
        )
        return Observable.create { mainEmitter ->
            fileTransferService.localFilesList(url)
                .subscribeOn(Schedulers.io())
                .subscribe({
                    Log.d(
                        "FileTransferService",
                        "Need to download ${it.files.size} local files."
                    )
                    mainEmitter.onNext(it.files)
                    mainEmitter.onComplete()
                }, {
                    mainEmitter.onError(it)
                })
        }
    }


}
