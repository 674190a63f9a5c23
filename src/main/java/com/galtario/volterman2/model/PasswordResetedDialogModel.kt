/*
 * Preset information AlertDialogModel saying the password was reset, with an OK button, shown by
 * default.
 */
package com.galtario.volterman2.model

import com.galtario.volterman2.R

class PasswordResetedDialogModel(
    title: Int = R.string.dialog_title_information,
    message: Int = R.string.dialog_content_password_reseted,
    button: Int = R.string.dialog_button_ok,
    show: Boolean = true
) : AlertDialogModel(title, message, button, show)
