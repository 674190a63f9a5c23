/*
 * Sends the password as the only data field, serialized as "66:" followed by it.
 */
package com.galtario.volterman2.bluetooth

class ChangeHotspotPassword(password: String) :
    BaseCommand(command = "66", data = arrayOf(password))
