/*
 * Sends the command code "64" with no data, serialized as "64:".
 */
package com.galtario.volterman2.bluetooth

class GetHotspotInfo : BaseCommand(command = "64")
