/*
 * Pairs a list of file entries with a mutable size that starts at zero.
 */
package com.galtario.volterman2.model

data class MemoryInfo(
    val files: List<MemoryFileModel>,
    var size: Long = 0
)
