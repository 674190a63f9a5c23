/*
 * Sends the command code "54" with no data, serialized as "54:".
 */
package com.galtario.volterman2.bluetooth

class ChargerOn : BaseCommand(command = "54")
