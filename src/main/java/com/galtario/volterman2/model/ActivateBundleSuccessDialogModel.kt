/*
 * Success-titled dialog for bundle activation; the message resource is required, while title,
 * button and visibility have defaults.
 */
package com.galtario.volterman2.model

import com.galtario.volterman2.R

class ActivateBundleSuccessDialogModel(
    title: Int = R.string.dialog_title_success,
    contentMessageRes: Int,
    button: Int = R.string.dialog_button_ok,
    show: Boolean = true
)
    : AlertDialogModel(title, contentMessageRes, button, show)
