/*
 * Sends the command code "62" with no data, serialized as "62:".
 */
package com.galtario.volterman2.bluetooth

class AirplaneModeOn : BaseCommand(command = "62")
