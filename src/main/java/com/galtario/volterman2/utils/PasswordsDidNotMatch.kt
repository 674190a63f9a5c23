/*
 * A VoltermanException tied to the error_current_password_is_wrong string resource.
 */
package com.galtario.volterman2.utils

import com.galtario.volterman2.R

class PasswordsDidNotMatch : VoltermanException(R.string.error_current_password_is_wrong)
