/*
 * Holds a contact form's subject and message, both nullable and defaulting to empty.
 */
package com.galtario.volterman2.model

data class ContactModel(
    var subject: String? = "",
    var message: String? = ""
)
