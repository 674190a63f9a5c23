package com.galtario.volterman2.utils

import com.galtario.volterman2.R

/**
 * The message asks for the missing permission.
 */
class LocationPermissionException : VoltermanException(R.string.dialog_title_permission_required)
