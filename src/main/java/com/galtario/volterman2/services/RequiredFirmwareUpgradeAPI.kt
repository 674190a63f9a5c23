/*
 * Retrofit call that uploads one multipart file part as a POST to a full URL given per call,
 * returning the raw HTTP response.
 */
package com.galtario.volterman2.services

import io.reactivex.Observable

import okhttp3.MultipartBody
import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Url

interface RequiredFirmwareUpgradeAPI {

    @Multipart
    @POST
    fun installNewVersion(
        @Url url: String,
        @Part file: MultipartBody.Part): Observable<Response<ResponseBody>>

}
