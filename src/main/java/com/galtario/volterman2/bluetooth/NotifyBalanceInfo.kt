/*
 * Sends the command code "76" with no data, serialized as "76:".
 */
package com.galtario.volterman2.bluetooth

class NotifyBalanceInfo : BaseCommand(command = "76")
