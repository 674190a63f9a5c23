package com.galtario.volterman2.model

/**
 * The wallet's hotspot name and password, and the MAC addresses of its connected clients.
 */
data class WiFiHotspotModel(
    val name: String,
    val password: String,
    val connectedDevices: List<String>
)
