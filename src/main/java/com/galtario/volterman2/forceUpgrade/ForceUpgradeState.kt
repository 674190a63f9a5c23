/*
 * Force-upgrade states grouped by stage: battery check, download, hotspot and upload, each with
 * error constants.
 */
package com.galtario.volterman2.forceUpgrade

enum class ForceUpgradeState {
    CheckCharge,
    LowBattery,
    FailedToGetBatteryInfo,
    Downloading,
    DownloadError,
    WrongApk,
    Downloaded,
    HotspotEnabling,
    HotspotEnableError,
    HotspotEnabled,
    Uploading,
    Uploaded,
    UploadError
}
