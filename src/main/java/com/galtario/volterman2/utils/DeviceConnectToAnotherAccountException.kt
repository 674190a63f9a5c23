package com.galtario.volterman2.utils

import com.galtario.volterman2.R

/**
 * The device is assigned to another account.
 */
class DeviceConnectToAnotherAccountException : VoltermanException(R.string.error_device_connected_to_another_account)
