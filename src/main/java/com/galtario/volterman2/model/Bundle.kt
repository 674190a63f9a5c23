/*
 * Parses one colon-separated record into a count, a date text and a total.
 */
package com.galtario.volterman2.model

data class Bundle(
    val count: Int,
    val date: String,
    val total: Int
) {
    companion object {
        fun parse(bundle: String): Bundle? {
            val bundleList = bundle.split(':')
            // Exactly four parts are needed, and the first is ignored, so "1:3:x:10" gives
            // Bundle(3, "x", 10). A non-numeric count or total throws NumberFormatException.
            if (bundleList.size == 4)
                return Bundle(bundleList[1].toInt(), bundleList[2], bundleList[3].toInt())
            else
                return null
        }
    }
}
