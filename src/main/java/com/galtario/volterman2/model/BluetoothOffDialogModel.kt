/*
 * Bluetooth-off dialog in which callers choose the title and message resources; button and
 * visibility have defaults.
 */
package com.galtario.volterman2.model

import com.galtario.volterman2.R

class BluetoothOffDialogModel(
    titleRes: Int,
    contentMessageRes: Int,
    button: Int = R.string.dialog_button_ok,
    show: Boolean = true
)
    : AlertDialogModel(titleRes, contentMessageRes, button, show)
