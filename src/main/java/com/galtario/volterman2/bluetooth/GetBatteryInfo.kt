/*
 * Sends the command code "51" with no data, serialized as "51:".
 */
package com.galtario.volterman2.bluetooth

class GetBatteryInfo : BaseCommand(command = "51")
