/*
 * Holds a firmware image's SHA-1 text together with its total and current sizes.
 */
package com.galtario.volterman2.model

data class FirmwareUpgradeModel(
    val sha1: String,
    val totalSize: Long,
    val currentSize: Long
)
