package com.galtario.volterman2.model

import androidx.annotation.StringRes
import com.galtario.volterman2.R

/**
 * Only content has no default, so every caller must pass its string resource.
 */
class DeleteErrorDialogModel (@StringRes title: Int = R.string.dialog_title_alert
                              , @StringRes content: Int,
                              @StringRes button: Int = R.string.dialog_button_ok,
                              show: Boolean = true) : AlertDialogModel(title, content, button, show)
