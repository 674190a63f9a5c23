/*
 * Splits a raw balance string at its first '|' into a balance part and at most one bundle, and
 * keeps the whole input in rawData.
 */
package com.galtario.volterman2.model

import java.util.ArrayList

class BalanceInfo {
    val bundles = ArrayList<Bundle>()
    var balance: String? = null
    var rawData: String? = null

    companion object {
        fun parse(balance: String) : BalanceInfo {
            val result = BalanceInfo()
            result.rawData = balance
            if (balance.indexOf('|') == -1) { //no bundles
                result.balance = balance
            } else {
                result.balance = balance.substring(0, balance.indexOf('|'))
                val bundlesStr = balance.substring(balance.indexOf('|') + 1)
                // Only a section starting with "1:" is parsed, e.g. "5.00|1:3:x:10" gives balance
                // "5.00" and Bundle(3, "x", 10). Any other section leaves bundles empty.
                if (bundlesStr.startsWith("1:")) {
                    val bundle = Bundle.parse(bundlesStr)
                    if (bundle != null)
                        result.bundles.add(bundle)
                }
            }
            return result
        }
    }
}
