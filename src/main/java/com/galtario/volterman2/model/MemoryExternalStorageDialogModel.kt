/*
 * Alert whose title defaults to the permission-required string and whose button defaults to OK,
 * starting shown; callers supply the message.
 */
package com.galtario.volterman2.model

import androidx.annotation.StringRes
import com.galtario.volterman2.R

class MemoryExternalStorageDialogModel(
    @StringRes title: Int = R.string.dialog_title_permission_required,
    @StringRes message: Int,
    @StringRes button: Int = R.string.dialog_button_ok,
    show: Boolean = true
) : AlertDialogModel(title, message, button, show)
