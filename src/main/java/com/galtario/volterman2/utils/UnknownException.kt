package com.galtario.volterman2.utils

import com.galtario.volterman2.R

/**
 * No device is selected, or the server gave an error the app does not know.
 */
class UnknownException : VoltermanException(R.string.error_unknown_error)
