/*
 * Declares the app's REST calls as a Retrofit service interface, from which Retrofit builds the
 * HTTP client at runtime. Each method maps one endpoint to an RxJava Single or Observable, so
 * nothing is sent until the returned stream is subscribed. Calls aimed at one device carry its id
 * in a DeviceId header, except unassignDevice and renameDevice, which send it as a form field or
 * path segment. Retrofit requires @FormUrlEncoded on every method that uses @Field.
 */
package com.galtario.volterman2.services

import com.galtario.volterman2.services.responses.ApkResponse
import com.galtario.volterman2.services.responses.AssignDeviceResponse
import com.galtario.volterman2.services.responses.DevicesResponse
import com.galtario.volterman2.services.responses.ExchangeResponse
import com.galtario.volterman2.services.responses.ImagesResponse
import com.galtario.volterman2.services.responses.LocationResponse
import com.galtario.volterman2.services.responses.PaymentHistoryResponse
import com.galtario.volterman2.services.responses.StatusResponse

import io.reactivex.Observable
import io.reactivex.Single

import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming
import retrofit2.http.Url

interface VoltermanPrivateAPI {
    @FormUrlEncoded
    @POST("/api/v1/user/sendSms")
    fun sendCommandToWallet(
        @Header("DeviceId") deviceId: String?,
        @Field("code") command: String?
    ): Single<ResponseBody>

    @FormUrlEncoded
    @POST("/api/v1/user/push/device")
    fun sendFirebaseTokenToServer(
        @Field("token") token: String?,
        @Field("type") brand: String?
    ): Single<ResponseBody>

    @POST("/api/v1/user/unregister/device")
    fun unregisterPushNotifications(): Single<ResponseBody>

    /**
     * All ids travel in one form field, so the caller must supply several image ids already
     * combined into this single string.
     */
    @FormUrlEncoded
    @POST("/api/v2/user_image/delete")
    fun deleteLostModeImages(
        @Header("deviceId") deviceId: String?,
        @Field("ids") ids: String?
    ): Single<ResponseBody>

    @FormUrlEncoded
    @POST("/api/v1/user/add/device")
    fun assignDevice(
        @Field("uuid") uuid: String?,
        @Field("name") deviceName: String?
    ): Single<AssignDeviceResponse>

    @FormUrlEncoded
    @POST("/api/v1/user/unassign/device")
    fun unassignDevice(@Field("deviceId") deviceId: String?): Single<ResponseBody>

    /**
     * Retrofit URL-encodes deviceId into the {id} segment, and a null value makes Retrofit throw
     * when the request is built.
     */
    @FormUrlEncoded
    @PUT("/api/v1/device/{id}")
    fun renameDevice(
        @Path("id") deviceId: String?,
        @Field("name") deviceName: String?
    ): Single<ResponseBody>

    /**
     * Latitude and longitude are non-null Doubles, so both fields are always present in the form
     * body.
     */
    @FormUrlEncoded
    @POST("/api/v1/device/location")
    fun sendDeviceLocationToServer(
        @Header("DeviceId") deviceId: String?,
        @Field("latitude") lat: Double,
        @Field("longitude") lng: Double
    ): Single<ResponseBody>

    @GET("/api/v1/user/device/location")
    fun getLocationFromServer(@Header("DeviceId") deviceId: String?): Single<LocationResponse>

    @GET("/api/v1/device")
    fun getDeviceList(): Single<DevicesResponse>

    @GET("/api/v1/user/images")
    fun imagesList(@Header("DeviceId") deviceId: String?): Single<ImagesResponse>

    @FormUrlEncoded
    @POST("/api/v1/user/contactUs")
    fun contactUs(
        @Field("subject") subject: String?,
        @Field("body") msg: String?
    ): Single<StatusResponse>

    @FormUrlEncoded
    @POST("/api/v2/user_image/changePassword")
    fun changePassword(
        @Field("password") password: String?,
        @Field("newPassword") newPassword: String?
    ): Single<StatusResponse>

    @GET("/api/v1/user/paymentHistory")
    fun getPaymentHistory(): Single<PaymentHistoryResponse>

    @Streaming
    @GET("/api/v1/apk/download/published")
    fun downloadFirmwareLatestVersion() : Observable<Response<ResponseBody>>

    @Streaming
    @GET
    fun downloadFirmwareApk(
        @Header("DeviceId") deviceId: String?,
        @Url url: String
    ): Single<ResponseBody>

    /**
     * code is a non-null Int and is always sent, while a null version is omitted.
     */
    @FormUrlEncoded
    @POST("/api/v1/user/device/setStatus")
    fun deviceStatus(
        @Header("DeviceId") deviceId: String?,
        @Field("version") version: String?,
        @Field("code") code: Int
    ): Single<ApkResponse>

    /**
     * Both values go as query parameters. The balance is a String, so the caller controls its
     * formatting, and a null value drops that parameter.
     */
    @GET("/api/v1/user/exchange")
    fun exchange(
        @Query("iso") iso: String?,
        @Query("balance") amountBTC: String?
    ): Single<ExchangeResponse>
}
