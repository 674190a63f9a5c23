package com.galtario.volterman2.utils

/**
 * Where the splash screen sends the user; folder and canScan come with a push for a device.
 */
data class StartApplication(
    val type: AppStartType,
    val folder: String? = null,
    val canScan: Boolean = false
)
