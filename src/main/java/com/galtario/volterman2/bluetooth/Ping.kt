/*
 * Sends the command code "00" with no data, serialized as "00:".
 */
package com.galtario.volterman2.bluetooth

class Ping : BaseCommand(command = "00")
