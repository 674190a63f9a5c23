/*
 * Sends the command code "58" with no data, serialized as "58:".
 */
package com.galtario.volterman2.bluetooth

class CameraModeOn : BaseCommand(command = "58")
