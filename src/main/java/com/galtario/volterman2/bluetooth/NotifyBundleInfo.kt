/*
 * Sends the bundle type as the only data field, serialized as "23:" followed by it.
 */
package com.galtario.volterman2.bluetooth

class NotifyBundleInfo(bundleType: String) :
    BaseCommand(command = "23", data = arrayOf(bundleType))
