/*
 * Groups local photo file paths under one display date.
 */
package com.galtario.volterman2.model

data class LocalPhotoItemModel(
    val displayDate: String,
    val paths: ArrayList<String>
)
