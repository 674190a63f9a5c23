/*
 * Toolbar state: ordinary, or while items are being selected.
 */
package com.galtario.volterman2.utils

enum class ToolbarMode {
    Default,
    Selection
}
