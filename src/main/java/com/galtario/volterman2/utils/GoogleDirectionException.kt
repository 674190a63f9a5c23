/*
 * Error for a failed directions request, carrying its message string resource.
 */
package com.galtario.volterman2.utils

import com.galtario.volterman2.R

class GoogleDirectionException : VoltermanException(R.string.error_google_direction)
