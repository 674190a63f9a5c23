/*
 * Where the device-management flow was launched from, with Int codes for intents.
 */
package com.galtario.volterman2.view

enum class ManageDeviceFrom(val value: Int) {
    Authentication(0),
    Settings(1)
}
