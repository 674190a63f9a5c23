/*
 * Holds one shared map constant: a default camera zoom level of 17, as a Float.
 */
package com.galtario.volterman2.utils

interface GoogleMapInfo {
    companion object {
        const val DEFAULT_CAMERA_ZOOM_LEVEL = 17f
    }
}
