/*
 * Progress snapshot for a Wi-Fi Direct transfer; size grows in place as chunks arrive.
 */
package com.galtario.volterman2.wifiDirect

import java.io.File

class WifiDirectProgress(
    val state: WifiDirectState, val path: String? = null, val message: String? = null,
    val files: Array<File>? = arrayOf(), var size: Int = 0, val total: Int = 0
) {
    fun incrementSize(size: Int) {
        this.size += size
    }
}
