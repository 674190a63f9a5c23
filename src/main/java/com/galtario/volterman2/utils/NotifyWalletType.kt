/*
 * Selects which wallet notice notifyWalletOpen posts; each type carries a string code.
 */
package com.galtario.volterman2.utils

enum class NotifyWalletType(val code: String) {
    JustOpen("0"),
    DownloadImages("1")
}
