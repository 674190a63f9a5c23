/*
 * Sends the command code "52" with no data, serialized as "52:".
 */
package com.galtario.volterman2.bluetooth

class AlarmRingOn : BaseCommand(command = "52")
