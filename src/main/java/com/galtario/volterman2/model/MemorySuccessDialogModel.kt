/*
 * Success AlertDialogModel with an OK button; the message has no default, so each caller must
 * supply it.
 */
package com.galtario.volterman2.model

import com.galtario.volterman2.R

class MemorySuccessDialogModel(
    title: Int = R.string.dialog_title_success,
    message: Int,
    button: Int = R.string.dialog_button_ok,
    show: Boolean = true
) : AlertDialogModel(title, message, button, show)
