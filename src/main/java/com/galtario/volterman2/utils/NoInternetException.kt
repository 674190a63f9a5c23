/*
 * Exception built by passing the no-internet string resource to VoltermanException.
 */
package com.galtario.volterman2.utils

import com.galtario.volterman2.R

class NoInternetException : VoltermanException(R.string.error_no_internet)
