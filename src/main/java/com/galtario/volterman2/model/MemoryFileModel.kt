/*
 * Holds one file or folder entry and derives its type and full path from the mutable fields.
 */
package com.galtario.volterman2.model

data class MemoryFileModel(
    var name: String,
    var size: Long = 0,
    var selected: Boolean = false,
    var isFolder: Boolean = false,
    var path: String = "/"
) {
    val type
        get() = if (isFolder) {
            "convertFolder"
        } else {
            // Text after the last dot, so "a.tar.gz" gives "gz"; with no dot lastIndexOf is -1 and
            // the whole name is returned.
            name.substring(name.lastIndexOf('.') + 1)
        }
    /**
     * Root path "/" avoids a double slash: "a.txt" gives "/a.txt", and path "/docs" gives
     * "/docs/a.txt".
     */
    val absolutePath
        get() = if (path == "/") "/$name" else "$path/$name"
}
