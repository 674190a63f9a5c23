/*
 * A VoltermanException carrying the string resource for a nonexistent account email.
 */
package com.galtario.volterman2.utils

import com.galtario.volterman2.R

class AccountEmailNotFoundException:VoltermanException(R.string.error_email_not_exist) {
}
