/*
 * Immutable entry that groups a list of URLs under a date, with display text and a count.
 */
package com.galtario.volterman2.model

import java.util.ArrayList

data class CameraItemModel(
    val date: String,
    val displayDate: String,
    val count: Int,
    val urls: ArrayList<String>
)
