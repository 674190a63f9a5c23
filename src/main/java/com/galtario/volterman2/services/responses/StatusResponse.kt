/*
 * Carries a single status string read from the JSON status key.
 */
package com.galtario.volterman2.services.responses

import com.google.gson.annotations.SerializedName

data class StatusResponse(@SerializedName("status") val status: String)
