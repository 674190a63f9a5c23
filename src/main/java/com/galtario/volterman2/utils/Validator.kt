/*
 * Checks e-mail syntax only: the whole string must match Patterns.EMAIL_ADDRESS.
 */
package com.galtario.volterman2.utils

import android.util.Patterns

object Validator {
    fun isEmailValid(email: String): Boolean {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }
}
