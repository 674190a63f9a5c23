// Stand-in for Spotlight (com.takusemba.spotlight): not served here; only the members the app
// calls. start() lays a full-window overlay on the activity's decor view: the background colour
// everywhere but a hole of the target's shape around its anchor view, with the target's overlay
// view on top. next() steps to the following target (after the last one it finishes); finish()
// takes the overlay away. The hole opens over the duration with the given interpolator.
package com.takusemba.spotlight

import android.animation.TimeInterpolator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

class Spotlight private constructor(
    private val activity: Activity,
    private val targets: List<Target>,
    @ColorInt backgroundColor: Int,
    private val duration: Long,
    private val interpolator: TimeInterpolator
) {
    private val spotlightView = SpotlightView(activity, backgroundColor)
    private var current = -1
    private var animator: ValueAnimator? = null

    fun start() {
        if (spotlightView.parent != null) return
        (activity.window.decorView as ViewGroup).addView(
            spotlightView,
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
        show(0)
    }

    fun next() {
        if (current < 0) return
        if (current + 1 < targets.size) show(current + 1) else finish()
    }

    fun finish() {
        animator?.cancel()
        current = -1
        spotlightView.removeAllViews()
        (spotlightView.parent as ViewGroup?)?.removeView(spotlightView)
    }

    private fun show(index: Int) {
        if (index >= targets.size) {
            finish()
            return
        }
        current = index
        val target = targets[index]
        spotlightView.removeAllViews()
        (target.overlay.parent as ViewGroup?)?.removeView(target.overlay)
        spotlightView.addView(
            target.overlay,
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        )
        spotlightView.target = target
        animator?.cancel()
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = this@Spotlight.duration
            interpolator = this@Spotlight.interpolator
            addUpdateListener { spotlightView.progress = it.animatedValue as Float }
            start()
        }
    }

    class Builder(private val activity: Activity) {
        private var targets: List<Target> = emptyList()
        private var backgroundColor = DEFAULT_BACKGROUND
        private var duration = DEFAULT_DURATION
        private var interpolator: TimeInterpolator = android.view.animation.DecelerateInterpolator(2f)

        fun setTargets(targets: List<Target>): Builder = apply { this.targets = targets.toList() }

        fun setBackgroundColor(@ColorRes backgroundColor: Int): Builder =
            apply { this.backgroundColor = ContextCompat.getColor(activity, backgroundColor) }

        fun setDuration(duration: Long): Builder = apply { this.duration = duration }

        fun setAnimation(interpolator: TimeInterpolator): Builder = apply { this.interpolator = interpolator }

        fun build(): Spotlight = Spotlight(activity, targets, backgroundColor, duration, interpolator)

        private companion object {
            const val DEFAULT_BACKGROUND = 0xB0000000.toInt()
            const val DEFAULT_DURATION = 1000L
        }
    }
}

/** The overlay: the background with the current target's hole, its overlay view as the child. */
@SuppressLint("ViewConstructor")
internal class SpotlightView(context: Context, @ColorInt backgroundColor: Int) : FrameLayout(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = backgroundColor }
    private val path = Path()
    private val location = IntArray(2)
    private val ownLocation = IntArray(2)

    var target: Target? = null
        set(value) {
            field = value
            invalidate()
        }
    var progress = 0f
        set(value) {
            field = value
            invalidate()
        }

    init {
        setWillNotDraw(false)
        // Touches outside the overlay's own controls stop here.
        isClickable = true
    }

    override fun onDraw(canvas: Canvas) {
        path.reset()
        path.fillType = Path.FillType.EVEN_ODD
        path.addRect(0f, 0f, width.toFloat(), height.toFloat(), Path.Direction.CW)
        target?.let {
            getLocationInWindow(ownLocation)
            it.anchor.getLocationInWindow(location)
            val x = location[0] - ownLocation[0] + it.anchor.width / 2f
            val y = location[1] - ownLocation[1] + it.anchor.height / 2f
            it.shape.addTo(path, x, y, progress)
        }
        canvas.drawPath(path, paint)
        super.onDraw(canvas)
    }
}
