/*
 * Declares the single Directions request. BaseService builds it on its Google base URL, so this
 * relative path resolves under that URL. The Single emits the Gson-parsed GoogleDirection or fails
 * with the HTTP error.
 */
package com.galtario.volterman2.services

import com.galtario.volterman2.model.GoogleDirection

import io.reactivex.Single

import retrofit2.http.GET
import retrofit2.http.Query

/**
 * Google Directions web API; origin and destination are "lat,lng" strings.
 */
interface GooglePrivateAPI {
    @GET("maps/api/directions/json")
    fun getDirectionFromGoogle(
        @Query("key") key: String,
        @Query("language") language: String,
        @Query("origin") origin: String,
        @Query("destination") destination: String,
        @Query("mode") mode: String
    ): Single<GoogleDirection>
}
