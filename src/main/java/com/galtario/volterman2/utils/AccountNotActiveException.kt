/*
 * A VoltermanException carrying the string resource for an inactive account.
 */
package com.galtario.volterman2.utils

import com.galtario.volterman2.R

class AccountNotActiveException:VoltermanException(R.string.error_account_inactive) {
}
