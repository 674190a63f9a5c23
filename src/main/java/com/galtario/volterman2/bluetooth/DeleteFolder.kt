package com.galtario.volterman2.bluetooth

class DeleteFolder(path: String, name: String) : BaseCommand(command = "72", data = arrayOf(path, name))
