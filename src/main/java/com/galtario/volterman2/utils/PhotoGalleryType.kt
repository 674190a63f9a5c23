/*
 * Two gallery types, each with an integer code: LostMode is 0 and Local is 1.
 */
package com.galtario.volterman2.utils

enum class PhotoGalleryType(
    val code: Int,
) {
    LostMode(0),
    Local(1)
}
