/*
 * Sends the command code "53" with no data, serialized as "53:".
 */
package com.galtario.volterman2.bluetooth

class AlarmRingOff : BaseCommand(command = "53")
