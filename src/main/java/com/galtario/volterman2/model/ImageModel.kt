/*
 * An image's URL and date, with a mutable selection flag that starts false.
 */
package com.galtario.volterman2.model

data class ImageModel(val url: String, val date: String, var selected: Boolean = false)
