/*
 * Firmware upgrade error that carries the interrupted wallet connection message.
 */
package com.galtario.volterman2.utils

import com.galtario.volterman2.R

class FirmwareUpgradeNotOkException : VoltermanException(R.string.required_firmware_upgrade_error_connection_with_wallet_interrupted)
