/*
 * Sends the command code "57" with no data, serialized as "57:".
 */
package com.galtario.volterman2.bluetooth

class AlarmModeOff : BaseCommand(command = "57")
