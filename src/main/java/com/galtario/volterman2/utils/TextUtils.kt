package com.galtario.volterman2.utils

import android.text.Spanned
import androidx.core.text.HtmlCompat

object TextUtils {
    /**
     * Turns a string with HTML tags (e.g. <b>) into styled text for a TextView.
     */
    fun toHtml(text: String): Spanned {
        return HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY)
    }
}
