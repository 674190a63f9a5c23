/*
 * Preset success AlertDialogModel for a changed password with an OK button; all four arguments can
 * be overridden.
 */
package com.galtario.volterman2.model

import com.galtario.volterman2.R

class PasswordSuccessfullyChangeddDialogModel(
    title: Int = R.string.dialog_title_success,
    message: Int = R.string.dialog_content_password_successfully_changed,
    button: Int = R.string.dialog_button_ok,
    show: Boolean = true
) : AlertDialogModel(title, message, button, show)
