package com.galtario.volterman2.utils

import com.galtario.volterman2.R

/**
 * Uses the same message resource as LocationPermissionException, so both show identical text.
 */
class LocationServiceOffException : VoltermanException(R.string.error_email_not_exist)
