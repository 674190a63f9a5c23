/*
 * Parses an error reason, which defaults to UNKNOWN_ERROR when built without one.
 */
package com.galtario.volterman2.services.responses

import com.google.gson.annotations.SerializedName

data class ErrorResponse(@SerializedName("reason") val reason: String = "UNKNOWN_ERROR")
