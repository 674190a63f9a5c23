package com.galtario.volterman2.utils

import com.galtario.volterman2.R

/**
 * The server does not know the requested account or resource (HTTP 404).
 */
class ResourceNotFoundException : VoltermanException(R.string.error_email_not_exist)
