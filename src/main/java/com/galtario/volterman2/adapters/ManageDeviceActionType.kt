/*
 * Enumerates the two device actions: renaming and deleting.
 */
package com.galtario.volterman2.adapters

enum class ManageDeviceActionType {
    Rename,
    Delete
}
