/*
 * Authentication progress states, started or succeeded, with integer codes 0 and 1.
 */
package com.galtario.volterman2.utils

enum class AuthState(val code: Int) {
    StartAuth(0),
    AuthSucceed(1)
}
