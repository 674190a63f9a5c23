/*
 * Steps and outcomes of a firmware update, from the download through to successful upload or one
 * of the two upload failures.
 */
package com.galtario.volterman2.utils

enum class FirmwareUpdateProcess {
    StartDownload,
    NetworkInterruptedInDownloadingProcess,
    FirmwareNewVersionSuccessfullyDownloaded,
    InvalidAPK,
    Connecting,
    Connected,
    Processing,
    FirmwareSuccessfullyUploaded,
    FirmwareUploadFailedSha1NotValid,
    FirmwareUploadFailedStatusNotOK,
}
