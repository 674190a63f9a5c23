/*
 * Builds its children in code. init stacks the label over the bar, both at full width, and the two
 * setters write straight through to them without keeping any state of their own.
 */
package com.galtario.volterman2.tracking

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

/**
 * The 4-minute search bar of the tracking screen: a label above a horizontal bar that runs to
 * 240 seconds.
 */
class LabelProgressView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private val label = TextView(context)
    /**
     * Progress uses the same units as this max. ProgressBar clamps values outside 0 to 240, so 300
     * shows a full bar.
     */
    private val bar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply {
        max = 240
    }

    init {
        orientation = VERTICAL
        addView(label, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(bar, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    fun setLabelText(text: String) {
        label.text = text
    }

    fun setProgress(progress: Int) {
        bar.progress = progress
    }
}
