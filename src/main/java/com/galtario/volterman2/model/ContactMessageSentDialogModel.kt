/*
 * Information dialog preset confirming that a contact message was sent, with OK button and shown
 * by default.
 */
package com.galtario.volterman2.model

import com.galtario.volterman2.R

class ContactMessageSentDialogModel(
    title: Int = R.string.dialog_title_information,
    message: Int = R.string.dialog_content_contact_message_sent,
    button: Int = R.string.dialog_button_ok,
    show: Boolean = true
)
    : AlertDialogModel(title, message, button, show)
