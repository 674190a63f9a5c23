/*
 * Error dialog preset for an inactive account, with OK button and shown by default; it only
 * supplies defaults.
 */
package com.galtario.volterman2.model

import com.galtario.volterman2.R

class AccountNotActiveDialogModel(
    title: Int = R.string.dialog_title_error,
    message: Int = R.string.error_account_inactive,
    button: Int = R.string.dialog_button_ok,
    show: Boolean = true
)
    : AlertDialogModel(title, message, button, show)
