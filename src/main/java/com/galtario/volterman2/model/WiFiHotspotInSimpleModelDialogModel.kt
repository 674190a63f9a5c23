package com.galtario.volterman2.model

import com.galtario.volterman2.R

/**
 * Simple-mode notice for the hotspot; every argument has a default.
 */
class WiFiHotspotInSimpleModelDialogModel(
    title: Int = R.string.dialog_title_simple_mode,
    message: Int = R.string.dialog_content_simple_mode_on_hotspot_mode,
    button: Int = R.string.dialog_button_ok,
    show: Boolean = true
)
    : AlertDialogModel(title, message, button, show)
