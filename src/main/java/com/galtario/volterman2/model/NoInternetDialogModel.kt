/*
 * Preset AlertDialogModel with an error title, a no-internet message and an OK button, visible by
 * default.
 */
package com.galtario.volterman2.model

import com.galtario.volterman2.R

class NoInternetDialogModel(
    title: Int = R.string.dialog_title_error,
    message: Int = R.string.error_no_internet,
    button: Int = R.string.dialog_button_ok,
    show: Boolean = true
) : AlertDialogModel(title, message, button, show)
