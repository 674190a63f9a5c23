/*
 * Wallet error body whose status defaults to notOk when built without one.
 */
package com.galtario.volterman2.services.responses

import com.google.gson.annotations.SerializedName

data class WalletErrorResponse(@SerializedName("status") val status: String = "notOk")
