/*
 * Throwable that carries the wallet service's error response for callers.
 */
package com.galtario.volterman2.utils

import com.galtario.volterman2.services.responses.WalletErrorResponse

class WalletException(val error: WalletErrorResponse) : Throwable() {
}
