/*
 * Maps the first '|'-separated field of a reply to a NotifyWalletType by matching its code. Any
 * code it does not recognise falls back to JustOpen.
 */
package com.galtario.volterman2.bluetooth

import com.galtario.volterman2.utils.NotifyWalletType

class NotifyWalletWasOpenedResponse(private val data: String) {

    fun getNotifyInfo(): NotifyWalletType {
        // split always returns at least one element, so params[0] exists even when data is empty.
        val params = data.split('|')

        val notifyType = params[0]

        return when (notifyType) {
            NotifyWalletType.JustOpen.code -> NotifyWalletType.JustOpen
            NotifyWalletType.DownloadImages.code -> NotifyWalletType.DownloadImages
            else -> NotifyWalletType.JustOpen
        }
    }
}
