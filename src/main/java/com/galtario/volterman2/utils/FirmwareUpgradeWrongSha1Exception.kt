/*
 * Firmware upgrade error that carries the wrong SHA-1 message resource.
 */
package com.galtario.volterman2.utils

import com.galtario.volterman2.R

class FirmwareUpgradeWrongSha1Exception : VoltermanException(R.string.required_firmware_upgrade_error_wrong_sha1)
