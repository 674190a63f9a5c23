/*
 * Action codes, sent and read as the second int of a message header.
 */
package com.galtario.volterman2.wifiDirect

enum class P2PAction(val code: Int) {
    UploadFirmware(1), UploadMemoryFile(2), DownloadMemoryFile(3), Ok(4), Error(5), DownloadLocalFiles(6);
}
