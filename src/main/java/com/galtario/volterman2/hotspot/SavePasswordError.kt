/*
 * Results of HotspotViewModel.changePassword validation; Success means the request was sent.
 */
package com.galtario.volterman2.hotspot

enum class SavePasswordError {
    CurrentPasswordRequired,
    PasswordRequired,
    RepeatPasswordRequired,
    WrongCurrentPassword,
    PasswordNotMatch,
    PasswordSmall,
    PasswordBig,
    Success
}
