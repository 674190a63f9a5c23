/*
 * Two modes of the login view: Login or Register.
 */
package com.galtario.volterman2.utils

enum class LoginViewType {
    Login, Register
}
