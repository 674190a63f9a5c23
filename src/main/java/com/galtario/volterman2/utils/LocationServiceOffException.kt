package com.galtario.volterman2.utils

import com.galtario.volterman2.R

/**
 * The message asks to turn the location service on.
 */
class LocationServiceOffException : VoltermanException(R.string.dialog_content_turn_location_service_on)
