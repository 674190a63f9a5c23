package com.galtario.volterman2.fileTransfer

import com.galtario.volterman2.utils.FirmwareUpgradeNotOkException
import com.galtario.volterman2.utils.FirmwareUpgradeWrongSha1Exception
import com.galtario.volterman2.utils.VoltermanException

/**
 * Maps a status key string to a firmware upgrade exception. A key with no entry gives null from
 * get.
 */
val firmwareExceptions = hashMapOf<String, VoltermanException>().apply {
    put("wrongFileSize", FirmwareUpgradeWrongSha1Exception())
    put("notOk", FirmwareUpgradeNotOkException())
}
