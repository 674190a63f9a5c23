/*
 * An alert dialog model whose title, message and button default to the contact-us empty-message
 * string resources, with show true by default; all four go unchanged to AlertDialogModel.
 */
package com.galtario.volterman2.model

import androidx.annotation.StringRes
import com.galtario.volterman2.R

class ContactUsEmptyMessageDilalogModel(
    @StringRes title: Int = R.string.dialog_title_contact_us_empty_message,
    @StringRes message: Int = R.string.dialog_content_contact_us_empty_message,
    @StringRes button: Int = R.string.dialog_button_ok,
    show: Boolean = true
) : AlertDialogModel(title, message, button, show)
