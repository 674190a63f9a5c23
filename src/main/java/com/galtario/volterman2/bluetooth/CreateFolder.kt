package com.galtario.volterman2.bluetooth

class CreateFolder(path: String, name: String) : BaseCommand(command = "71", data = arrayOf(path, name))
