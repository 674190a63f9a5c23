/*
 * Sends the command code "59" with no data, serialized as "59:".
 */
package com.galtario.volterman2.bluetooth

class CameraModeOff : BaseCommand(command = "59")
