/*
 * Sends the command code "63" with no data, serialized as "63:".
 */
package com.galtario.volterman2.bluetooth

class AirplaneModeOff : BaseCommand(command = "63")
