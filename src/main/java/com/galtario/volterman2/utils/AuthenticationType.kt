/*
 * Authentication screen types with nullable integer values, where Finish jumps to 10.
 */
package com.galtario.volterman2.utils

enum class AuthenticationType(val value: Int?) {
    Login(0),
    Registration(1),
    ForgotPassword(2),
    Email(3),
    Finish(10)
}
