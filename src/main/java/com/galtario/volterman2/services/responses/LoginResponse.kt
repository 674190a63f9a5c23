/*
 * Holds the login access token and user; both are lateinit, so reading an unset one throws.
 */
package com.galtario.volterman2.services.responses

import com.google.gson.annotations.SerializedName
import com.galtario.volterman2.model.UserModel

class LoginResponse {
    @SerializedName("access_token")
    lateinit var accessToken: String

    @SerializedName("user")
    lateinit var user: UserModel

}
