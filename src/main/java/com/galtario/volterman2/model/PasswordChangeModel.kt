/*
 * Holds the current and new password as mutable nullable strings, both starting empty.
 */
package com.galtario.volterman2.model

data class PasswordChangeModel(
    var password: String? = "",
    var newPassword: String? = ""
)
