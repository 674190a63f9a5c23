/*
 * Memory error alert where callers give the message, the title and button default to error and OK,
 * and show starts true.
 */
package com.galtario.volterman2.model

import androidx.annotation.StringRes
import com.galtario.volterman2.R

class MemoryErrorDialogModel(
    @StringRes title: Int = R.string.dialog_title_error,
    @StringRes message: Int,
    @StringRes button: Int = R.string.dialog_button_ok,
    show: Boolean = true
) : AlertDialogModel(title, message, button, show)
