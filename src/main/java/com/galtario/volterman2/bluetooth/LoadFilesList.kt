/*
 * Requests a listing for one path, serialized as "70:" followed by the path.
 */
package com.galtario.volterman2.bluetooth

class LoadFilesList(path: String) : BaseCommand(command = "70", data = arrayOf(path))
