/*
 * Sends the command code "61" with no data, serialized as "61:".
 */
package com.galtario.volterman2.bluetooth

class HotspotModeOff : BaseCommand(command = "61")
