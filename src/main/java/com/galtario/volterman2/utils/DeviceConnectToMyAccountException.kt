package com.galtario.volterman2.utils

import com.galtario.volterman2.R

/**
 * The device is already assigned to this account.
 */
class DeviceConnectToMyAccountException : VoltermanException(R.string.error_device_connected_to_my_account)
