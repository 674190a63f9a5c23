/*
 * Sends the command code "56" with no data, serialized as "56:".
 */
package com.galtario.volterman2.bluetooth

class AlarmModeOn : BaseCommand(command = "56")
