package com.galtario.volterman2.model

import com.galtario.volterman2.R

/**
 * Error dialog for failures the app has no own message for; every argument has a default.
 */
class UnknownErrorDialogModel(
    title: Int = R.string.dialog_title_error,
    message: Int = R.string.error_unknown_error,
    button: Int = R.string.dialog_button_ok,
    show: Boolean = true
) : AlertDialogModel(title, message, button, show)
