/*
 * Uploads a firmware package to a device on the local network over HTTP and reports the outcome as
 * an Observable. The file is wrapped in ProgressRequestBody, so the listener receives byte counts
 * while the body is written. A successful response emits true. An error response is parsed into
 * WalletErrorResponse, and its status is looked up in getExceptions() from BaseService; transport
 * failures go through handleErrors instead.
 */
package com.galtario.volterman2.services

import android.app.Application

import com.google.gson.Gson
import com.galtario.volterman2.services.responses.WalletErrorResponse
import com.galtario.volterman2.utils.ProgressRequestBody
import com.galtario.volterman2.utils.UnknownException

import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

import java.io.File

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody

class RequiredFirmwareUpgradeService(application: Application) : BaseService(application) {

    fun uploadNewVersion(
        ipAddress: String,
        sha1: String,
        apkFile: File,
        downloadListener: (downloadedBytes: Long, totalBytes: Long) -> Unit
    ): Observable<Boolean> {

        val part = MultipartBody.Part.createFormData(
            "file", apkFile.name,
            createRequestBody(apkFile, downloadListener)
        )

        // The device address and checksum are formatted into a fixed port-8080 path without URL
        // encoding, so both must already be valid URL text.
        val url = String.format("http://%s:8080/uploadUpdate?sha1=%s", ipAddress, sha1)

        return Observable.create { subscriber ->
            getFirmwareUpgradeService().installNewVersion(url, part).subscribeOn(Schedulers.io())
                .subscribe({
                    if (it.isSuccessful) {
                        subscriber.onNext(true)
                    }else {
                        val errorBody = it.errorBody()?.string()
                        val errorResponse = try{
                            Gson().fromJson(errorBody, WalletErrorResponse::class.java)
                        }catch (e: Exception) {
                            Gson().fromJson(errorBody, WalletErrorResponse::class.java) ?: WalletErrorResponse()
                        }
                        // A status with no exception of its own still ends the upload in an error.
                        subscriber.onError(getExceptions()[errorResponse.status] ?: UnknownException())
                    }
                    // On success this completes after emitting true. After an onError above it has
                    // no effect, because the emitter has already terminated.
                    subscriber.onComplete()
                }, {
                    subscriber.onError(handleErrors(it))
                })
        }
    }

    /**
     * The file is streamed from disk as the request is written, and ProgressRequestBody reports
     * progress as bytes go out.
     */
    private fun createRequestBody(file: File, downloadListener: (downloadedBytes: Long, totalBytes: Long) -> Unit): RequestBody {
        return ProgressRequestBody(file.asRequestBody(), downloadListener)
    }

}
