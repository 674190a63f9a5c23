// Stand-in for StfalconImageViewer's loader (com.stfalcon.imageviewer): not served here. Called
// with each page's ImageView and the image it shows.
package com.stfalcon.imageviewer.loader

import android.widget.ImageView

fun interface ImageLoader<T> {
    fun loadImage(imageView: ImageView, image: T)
}
