/*
 * Parses a hotspot reply of the form name|password|peers into a WiFiHotspotModel, where peers is a
 * comma-separated list. For example, "Net|pw|aa,bb" yields two entries. The two nested classes
 * wrap other replies and pass their raw text straight to BundleModel and BalanceInfo.parse.
 */
package com.galtario.volterman2.bluetooth

import com.galtario.volterman2.model.BalanceInfo
import com.galtario.volterman2.model.BundleModel
import com.galtario.volterman2.model.WiFiHotspotModel

class HotspotInfoModelResponse(private val data: String) {

    fun getHotspotInfo(): WiFiHotspotModel {
        // A reply with fewer than three fields throws IndexOutOfBoundsException, and any fields
        // after the third are ignored.
        val params = data.split('|')
        val name = params[0]
        val password = params[1]
        val peers = params[2]

        val macList = ArrayList<String>()

        // An empty peers field gives an empty list, because splitting "" would return one empty
        // string instead.
        if (peers.isNotEmpty()) {
            val delimiter = ','
            val mac = peers.split(delimiter)
            mac.forEach {
                macList.add(it)
            }
        }

        return WiFiHotspotModel(name, password, macList)
    }

    class ActivateBundleResponse(private val data: String) {
        fun getNotifyInfo(): BundleModel {
            return BundleModel(data)
        }
    }

    class BalanceInfoResponse(private val data: String) {
        fun getBalanceInfo(): BalanceInfo {
            return BalanceInfo.parse(data)
        }
    }
}
