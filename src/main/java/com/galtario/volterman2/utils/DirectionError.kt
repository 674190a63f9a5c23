/*
 * Declares an exception type that passes the unknown-error string resource to VoltermanException.
 */
package com.galtario.volterman2.utils

import com.galtario.volterman2.R

class DirectionError : VoltermanException(R.string.error_unknown_error)
