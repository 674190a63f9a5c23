/*
 * Payment record whose amount, currency, createdAt and deviceName are read by Gson under explicit
 * JSON keys; date, time and currentDate are mutable and have no SerializedName, so Gson maps them
 * by field name.
 */
package com.galtario.volterman2.model

import com.google.gson.annotations.SerializedName

data class PaymentHistoryModel(
    @SerializedName("amount") val amount: Double,
    @SerializedName("currency") val currency: String,
    @SerializedName("createdAt") val createdAt: String,
    @SerializedName("deviceName") val deviceName: String,
    var date: String,
    var time: String,
    var currentDate: String)
