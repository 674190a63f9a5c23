/*
 * Retrofit endpoints for exchanging files with a device, each taking its full URL through @Url so
 * the caller chooses host and path on every call. Every call returns an RxJava Observable, so
 * nothing is sent until it is subscribed.
 */
package com.galtario.volterman2.fileTransfer

import com.galtario.volterman2.services.responses.StatusResponse

import io.reactivex.Observable

import okhttp3.MultipartBody
import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query
import retrofit2.http.Streaming
import retrofit2.http.Url

interface FileTransferAPI {

    @GET
    @Streaming
    fun downloadFile(
        @Url url: String,
        @Query("file") file: String
    ): Observable<Response<ResponseBody>>

    @GET
    @Streaming
    fun downloadLocalFile(
        @Url url: String,
        @Query("name") name: String
    ): Observable<Response<ResponseBody>>

    @GET
    fun localFilesList(@Url url: String): Observable<FilesResponse>

    @Multipart
    @POST
    fun uploadFirmware(
        @Url url: String,
        @Query("sha1") sha1: String,
        @Part file: MultipartBody.Part
    ): Observable<Response<ResponseBody>>

    @Multipart
    @POST
    fun uploadFile(
        @Url url: String,
        @Query("name") name: String,
        @Query("path") path: String,
        @Part file: MultipartBody.Part
    ): Observable<StatusResponse>

}
