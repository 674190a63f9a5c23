/*
 * Error-titled dialog for a bundle activation reply; callers must pass the message resource, while
 * other arguments have defaults.
 */
package com.galtario.volterman2.model

import com.galtario.volterman2.R

class ActivateBundleResponseDialogModel(
    title: Int = R.string.dialog_title_error,
    contentMessageRes: Int,
    button: Int = R.string.dialog_button_ok,
    show: Boolean = true
)
    : AlertDialogModel(title, contentMessageRes, button, show)
