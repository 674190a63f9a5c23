/*
 * Sends the address as the only data field, serialized as "73:" followed by it.
 */
package com.galtario.volterman2.bluetooth

class WifiDirectOn(address: String) : BaseCommand(command = "73", data = arrayOf(address))
