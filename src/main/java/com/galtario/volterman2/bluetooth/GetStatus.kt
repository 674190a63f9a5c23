/*
 * Sends the command code "50" with no data, serialized as "50:".
 */
package com.galtario.volterman2.bluetooth

class GetStatus : BaseCommand(command = "50")
