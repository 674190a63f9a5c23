package com.galtario.volterman2.model

import androidx.annotation.StringRes
import android.widget.Toast

/**
 * A toast request; length is a Toast.LENGTH_* value, read back as duration.
 */
class ToastMessageModel(
    @StringRes val message: Int,
    val length: Int = Toast.LENGTH_SHORT,
    val show: Boolean = true
) {
    val duration: Int
        get() = length
}
