/*
 * Simple-mode dialog preset with the alarm-mode message; it only fixes defaults and forwards them
 * unchanged to AlertDialogModel.
 */
package com.galtario.volterman2.model

import com.galtario.volterman2.R

class AlarmModeInSimpleModelDialogModel(
    title: Int = R.string.dialog_title_simple_mode,
    message: Int = R.string.dialog_content_simple_mode_on_alarm_mode,
    button: Int = R.string.dialog_button_ok,
    show: Boolean = true
)
    : AlertDialogModel(title, message, button, show)
