/*
 * Light and dark themes, each tied to integer mode 0 or 1.
 */
package com.galtario.volterman2.utils

enum class AppTheme(val mode: Int) {
    Light(0),
    Dark(1)
}
