/*
 * Error dialog preset saying the email does not exist, with OK button and shown by default.
 */
package com.galtario.volterman2.model

import com.galtario.volterman2.R

class AccountNotExistsDialogModel(
    title: Int = R.string.dialog_title_error,
    message: Int = R.string.error_email_not_exist,
    button: Int = R.string.dialog_button_ok,
    show: Boolean = true
)
    : AlertDialogModel(title, message, button, show)
