/*
 * Sends the name as the only data field, so "Home" becomes "65:Home".
 */
package com.galtario.volterman2.bluetooth

class ChangeHotspotName(name: String) : BaseCommand(command = "65", data = arrayOf(name))
