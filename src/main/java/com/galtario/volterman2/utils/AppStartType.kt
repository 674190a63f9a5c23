/*
 * Names the ways the app can start, with no attached data.
 */
package com.galtario.volterman2.utils

enum class AppStartType {
    Main,
    Authentication,
    ManageDevice,
    Tracking,
    Update
}
