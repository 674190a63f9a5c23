/*
 * Sends the command code "60" with no data, serialized as "60:".
 */
package com.galtario.volterman2.bluetooth

class HotspotModeOn : BaseCommand(command = "60")
