/*
 * Mutable dialog state: title, message and button resource ids defaulting to 0, plus an optional
 * message string.
 */
package com.galtario.volterman2.model

open class AlertDialogModel(
    var title: Int = 0,
    var message: Int = 0,
    var button: Int = 0,
    override var show: Boolean,
    var messageString: String? = null
)
    : DialogModel
