// Stand-in for StfalconImageViewer (com.stfalcon.imageviewer): not served here; only the members
// the app calls. A full-screen dialog: a ViewPager with one ImageView per image, each filled by the
// given ImageLoader, on the given background colour, with the overlay view over it. show() opens it
// at the start position; currentPosition() is the page on screen; dismiss() closes it.
package com.stfalcon.imageviewer

import android.app.Dialog
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.stfalcon.imageviewer.loader.ImageLoader

class StfalconImageViewer<T> private constructor(builder: Builder<T>) {
    private val pager = ViewPager(builder.context)
    private val dialog = Dialog(builder.context, android.R.style.Theme_Black_NoTitleBar_Fullscreen)

    init {
        pager.adapter = ImagesAdapter(builder.images, builder.imageLoader)
        pager.currentItem = builder.startPosition
        val content = FrameLayout(builder.context)
        content.setBackgroundColor(ContextCompat.getColor(builder.context, builder.backgroundColorRes))
        content.addView(pager, FrameLayout.LayoutParams(MATCH, MATCH))
        builder.overlayView?.let { overlay ->
            (overlay.parent as ViewGroup?)?.removeView(overlay)
            content.addView(overlay, FrameLayout.LayoutParams(MATCH, MATCH))
        }
        // This dialog closes only by back or dismiss(), while the library's viewer also closes on
        // a vertical swipe.
        dialog.setContentView(content)
    }

    fun show(animate: Boolean) {
        dialog.window?.setWindowAnimations(if (animate) android.R.style.Animation_Dialog else 0)
        dialog.show()
    }

    fun dismiss() {
        dialog.dismiss()
    }

    fun currentPosition(): Int = pager.currentItem

    class Builder<T>(internal val context: Context, images: List<T>?, internal val imageLoader: ImageLoader<T>) {
        internal val images: List<T> = images.orEmpty()
        internal var startPosition = 0
        @ColorRes
        internal var backgroundColorRes = android.R.color.black
        internal var overlayView: View? = null

        fun withStartPosition(position: Int): Builder<T> = apply { startPosition = position }

        fun withBackgroundColorResource(@ColorRes color: Int): Builder<T> = apply { backgroundColorRes = color }

        fun withOverlayView(view: View?): Builder<T> = apply { overlayView = view }

        fun show(animate: Boolean): StfalconImageViewer<T> = StfalconImageViewer(this).also { it.show(animate) }
    }

    private class ImagesAdapter<T>(private val images: List<T>, private val imageLoader: ImageLoader<T>) : PagerAdapter() {
        override fun getCount(): Int = images.size

        override fun isViewFromObject(view: View, item: Any): Boolean = view === item

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // A plain ImageView cannot be zoomed, while the library's pages zoom by pinch and
            // double tap.
            val imageView = ImageView(container.context)
            imageView.scaleType = ImageView.ScaleType.FIT_CENTER
            container.addView(imageView, ViewGroup.LayoutParams(MATCH, MATCH))
            imageLoader.loadImage(imageView, images[position])
            return imageView
        }

        override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
            container.removeView(item as View)
        }
    }

    private companion object {
        const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
    }
}
