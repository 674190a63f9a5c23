/*
 * Directory name constants; FIRMWARE_UPDATE names the private directory where FirmwareUtils keeps
 * the APK.
 */
package com.galtario.volterman2.utils

interface Folders {
    companion object {
        const val LOCAL_PHOTOS = "LocalPhotos"
        const val FIRMWARE_UPDATE = "Update"
    }
}
