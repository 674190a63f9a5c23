/*
 * Sends the command code "74" with no data, serialized as "74:".
 */
package com.galtario.volterman2.bluetooth

class WifiDirectOff : BaseCommand(command = "74")
