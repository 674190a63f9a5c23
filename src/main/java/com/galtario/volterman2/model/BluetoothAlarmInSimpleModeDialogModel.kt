/*
 * Simple-mode dialog preset with the Bluetooth-alarm message; it only supplies default arguments
 * and passes them to AlertDialogModel.
 */
package com.galtario.volterman2.model

import com.galtario.volterman2.R

class BluetoothAlarmInSimpleModeDialogModel(
    title: Int = R.string.dialog_title_simple_mode,
    message: Int = R.string.dialog_content_in_simple_mode_on_bluetooth_alarm,
    button: Int = R.string.dialog_button_ok,
    show: Boolean = true
)
    : AlertDialogModel(title, message, button, show)
