// Stand-in for ExpandableLayout (com.github.chuross.library): not served here; only the members the
// app calls. A FrameLayout that starts collapsed (its content hidden) and shows or hides the
// content on expand/collapse; with animate = true the change fades in or out.
package com.github.chuross.library

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

class ExpandableLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    var isCollapsed = true
        private set

    init {
        visibility = View.GONE
    }

    fun expand(animate: Boolean) {
        isCollapsed = false
        animate().cancel()
        visibility = View.VISIBLE
        if (animate) {
            alpha = 0f
            animate().alpha(1f).setDuration(DURATION).start()
        } else {
            alpha = 1f
        }
    }

    fun collapse(animate: Boolean) {
        isCollapsed = true
        animate().cancel()
        if (animate) {
            // A later expand cancels this fade, and a cancelled fade skips its end action.
            animate().alpha(0f).setDuration(DURATION).withEndAction { visibility = View.GONE }.start()
        } else {
            visibility = View.GONE
        }
    }

    private companion object {
        const val DURATION = 300L
    }
}
