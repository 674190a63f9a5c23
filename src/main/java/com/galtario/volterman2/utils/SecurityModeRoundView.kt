package com.galtario.volterman2.utils

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import com.galtario.volterman2.R

/**
 * Round keypad button. With android:text set in the layout it holds a centred TextView
 * (R.id.roundViewText) showing that text; the PIN screens read the digit from it.
 */
class SecurityModeRoundView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    init {
        val a = context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.text))
        val text = a.getText(0)
        a.recycle()
        if (text != null) {
            addView(TextView(context).apply {
                id = R.id.roundViewText
                this.text = text
                gravity = Gravity.CENTER
            }, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        }
        isClickable = true
    }
}
