/*
 * Holds the balance from an exchange reply, kept as a string.
 */
package com.galtario.volterman2.services.responses

import com.google.gson.annotations.SerializedName

data class ExchangeResponse(
    @SerializedName("balance")
    val balance: String
)
