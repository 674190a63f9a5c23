/*
 * Sends the command code "55" with no data, serialized as "55:".
 */
package com.galtario.volterman2.bluetooth

class ChargerOff : BaseCommand(command = "55")
