package com.galtario.volterman2.utils

import com.galtario.volterman2.R

/**
 * Uses the same message resource as LocationServiceOffException, so both show identical text.
 */
class LocationPermissionException : VoltermanException(R.string.error_email_not_exist)
