package com.galtario.volterman2.services

import android.content.Context
import android.preference.PreferenceManager

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import com.galtario.volterman2.fileTransfer.firmwareExceptions
import com.galtario.volterman2.services.responses.ErrorResponse
import com.galtario.volterman2.services.responses.WalletErrorResponse
import com.galtario.volterman2.utils.AccountEmailNotFoundException
import com.galtario.volterman2.utils.AccountNotActiveException
import com.galtario.volterman2.utils.DeviceConnectToAnotherAccountException
import com.galtario.volterman2.utils.DeviceConnectToMyAccountException
import com.galtario.volterman2.utils.PasswordsDidNotMatch
import com.galtario.volterman2.utils.ResourceNotFoundException
import com.galtario.volterman2.utils.SocketTimeOutException
import com.galtario.volterman2.utils.StreamResetException
import com.galtario.volterman2.utils.UnknownException
import com.galtario.volterman2.utils.VoltermanException

import java.net.ConnectException
import java.net.ProtocolException
import java.net.SocketException
import java.net.SocketTimeoutException

import okhttp3.OkHttpClient

import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Retrofit clients of the backend, of Google Directions and of the wallet, and the error mapping
 * shared by the services.
 *
 * - Backend base URL: JVM/system property "volterman.api.url", default https://api.vendor.example/
 * - Google Directions base URL: property "volterman.google.url", default https://maps.googleapis.com/
 * - Private calls carry "Authorization: Bearer <token>", token = default SharedPreferences key
 *   "User.AccessToken", read at each call; public calls and wallet uploads carry none.
 * - handleErrors: a VoltermanException passes through. An HTTP error reads its body as
 *   ErrorResponse {"reason"}: HTTP 404 -> ResourceNotFoundException (any reason); otherwise
 *   ACCOUNT_NOT_ACTIVE -> AccountNotActiveException, ACCOUNT_NOT_EXIST ->
 *   AccountEmailNotFoundException, WRONG_PASSWORD -> PasswordsDidNotMatch,
 *   DEVICE_CONNECTED_TO_YOUR_ACCOUNT -> DeviceConnectToMyAccountException,
 *   DEVICE_CONNECTED_TO_ANOTHER_ACCOUNT -> DeviceConnectToAnotherAccountException; a body with a
 *   "status" and no "reason" (WalletErrorResponse) -> getExceptions()[status]. A read that breaks
 *   off (HTTP/2 stream reset, connection reset, unexpected end of stream) -> StreamResetException,
 *   a socket timeout -> SocketTimeOutException. Anything else -> UnknownException.
 */
open class BaseService(val context: Context) {

    val privateService: VoltermanPrivateAPI by lazy {
        retrofit(apiUrl(), client.newBuilder()
            .addInterceptor { chain ->
                val token = PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("User.AccessToken", null)
                val request = chain.request()
                chain.proceed(
                    if (token == null) request
                    else request.newBuilder().header("Authorization", "Bearer $token").build()
                )
            }
            .build()).create(VoltermanPrivateAPI::class.java)
    }

    val publicService: VoltermanPublicAPI by lazy {
        retrofit(apiUrl(), client).create(VoltermanPublicAPI::class.java)
    }

    private val firmwareUpgradeApi: RequiredFirmwareUpgradeAPI by lazy {
        // Every call gives its full URL (@Url), so the base URL is never used.
        retrofit(apiUrl(), client).create(RequiredFirmwareUpgradeAPI::class.java)
    }

    private val privateGoogleApi: GooglePrivateAPI by lazy {
        retrofit(System.getProperty("volterman.google.url", "https://maps.googleapis.com/")!!, client)
            .create(GooglePrivateAPI::class.java)
    }

    fun getFirmwareUpgradeService(): RequiredFirmwareUpgradeAPI = firmwareUpgradeApi

    fun getPrivateGoogleService(): GooglePrivateAPI = privateGoogleApi

    /**
     * Wallet error statuses and their exceptions.
     */
    fun getExceptions(): Map<String, Throwable> = firmwareExceptions

    fun handleErrors(throwable: Throwable): Throwable {
        return when (throwable) {
            is VoltermanException -> throwable
            is com.jakewharton.retrofit2.adapter.rxjava2.HttpException ->
                handleHttpError(throwable.code(), throwable.response())
            is retrofit2.HttpException -> handleHttpError(throwable.code(), throwable.response())
            is okhttp3.internal.http2.StreamResetException -> StreamResetException()
            is SocketTimeoutException -> SocketTimeOutException()
            is ConnectException -> UnknownException()
            is SocketException, is ProtocolException -> StreamResetException()
            else -> UnknownException()
        }
    }

    private fun handleHttpError(code: Int, response: Response<*>?): Throwable {
        if (code == 404) return ResourceNotFoundException()
        val body = try {
            Gson().fromJson(response?.errorBody()?.string(), JsonObject::class.java)
        } catch (e: Exception) {
            null
        } ?: return UnknownException()
        if (!body.has("reason") && body.has("status")) {
            val walletError = Gson().fromJson(body, WalletErrorResponse::class.java)
            return getExceptions()[walletError.status] ?: UnknownException()
        }
        return when (Gson().fromJson(body, ErrorResponse::class.java).reason) {
            "ACCOUNT_NOT_ACTIVE" -> AccountNotActiveException()
            "ACCOUNT_NOT_EXIST" -> AccountEmailNotFoundException()
            "WRONG_PASSWORD" -> PasswordsDidNotMatch()
            "DEVICE_CONNECTED_TO_YOUR_ACCOUNT" -> DeviceConnectToMyAccountException()
            "DEVICE_CONNECTED_TO_ANOTHER_ACCOUNT" -> DeviceConnectToAnotherAccountException()
            else -> UnknownException()
        }
    }

    private fun apiUrl(): String = System.getProperty("volterman.api.url", "https://api.vendor.example/")!!

    private fun retrofit(baseUrl: String, client: OkHttpClient): Retrofit {
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    companion object {
        // One connection pool and dispatcher for all services.
        private val client = OkHttpClient()
    }
}
