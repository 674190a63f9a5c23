/*
 * Numeric codes for device replies. Several match the command codes sent, such as GetStatus 50 and
 * LoadFilesList 70, while HotspotInfoChanged uses 61, the same as the HotspotModeOff command.
 */
package com.galtario.volterman2.bluetooth

enum class ResponseCodes(val code: Int) {
    Ready(1),
    BundleInfo(23),
    GetStatus(50),
    GetBatteryInfo(51),
    LoadFilesList(70),
    HotspotInfoChanged(61),
    GetHotspotInfo(64),
    ChangeHotspotName(65),
    ChangeHotspotPassword(66),
    NotifyAlarmRing(67),
    CreateFolder(71),
    DeleteFile(72),
    WalletOpen(75),
    NotifyBalanceInfo(76),
    NotifyChargerState(80),
    NotifyLocation(81),
}
