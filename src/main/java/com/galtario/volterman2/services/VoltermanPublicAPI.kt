/*
 * Four form-encoded POSTs resolved against the backend base URL. Each returns a Single that emits
 * the Gson-parsed body or fails with an HTTP error for BaseService.handleErrors to map; there, any
 * 404 becomes ResourceNotFoundException whatever its reason.
 */
package com.galtario.volterman2.services

import com.galtario.volterman2.services.responses.CheckEmailResponse
import com.galtario.volterman2.services.responses.ErrorResponse
import com.galtario.volterman2.services.responses.LoginResponse

import io.reactivex.Single

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * Calls made before the user has an access token; sent without the Authorization header.
 */
interface VoltermanPublicAPI {
    @FormUrlEncoded
    @POST("api/v1/auth/login")
    fun login(
        @Field("email") email: String?,
        @Field("password") password: String?
    ): Single<LoginResponse>

    @FormUrlEncoded
    @POST("api/v1/auth/register")
    fun register(
        @Field("fullName") fullName: String?,
        @Field("email") email: String?,
        @Field("password") password: String?
    ): Single<LoginResponse>

    /**
     * A successful reset is also read as ErrorResponse, the same type handleErrors uses for
     * failures.
     */
    @FormUrlEncoded
    @POST("api/v1/auth/resetPassword")
    fun resetPassword(@Field("email") email: String?): Single<ErrorResponse>

    @FormUrlEncoded
    @POST("api/v1/auth/checkEmail")
    fun checkEmail(@Field("email") email: String?): Single<CheckEmailResponse>
}
