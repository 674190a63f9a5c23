package com.galtario.volterman2.utils

import com.galtario.volterman2.R

/**
 * Device type codes of DeviceModel.type and the name shown for each; "2" is the passport cover.
 */
val deviceType: Map<String, Int> = mapOf(
    "1" to R.string.device_type_bifold,
    "2" to R.string.device_type_passport_cover,
    "3" to R.string.device_type_card_holder,
    "4" to R.string.device_type_travel
)
