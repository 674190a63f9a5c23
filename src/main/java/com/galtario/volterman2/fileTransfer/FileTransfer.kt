package com.galtario.volterman2.fileTransfer

import android.net.Network
import android.net.wifi.WifiManager

import com.galtario.volterman2.model.WiFiHotspotModel

/**
 * Joins a device hotspot, then moves files to or from the device at ipAddress.
 */
interface FileTransfer {
    fun enableWifi(wifiManager: WifiManager)
    fun connectToWifi(wifiManager: WifiManager?, hotspotInfo: WiFiHotspotModel?)
    /**
     * Network defaults to null for callers that have none to pass.
     */
    fun startTransfer(ipAddress: String, network: Network? = null)
    fun stop()
    /**
     * Removes what connectToWifi added to the phone's Wi-Fi settings for the hotspot.
     */
    fun clearHotspot()
    /**
     * Final release once the transfer is over; the instance is not used again.
     */
    fun onCleared()
}
