/*
 * Carries the server's exist flag as an Int, which starts at zero.
 */
package com.galtario.volterman2.services.responses

import com.google.gson.annotations.SerializedName

class CheckEmailResponse {
    @SerializedName("exist")
    var exist = 0

}
