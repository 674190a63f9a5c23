/*
 * Holds a result state with an optional message and an optional array of files.
 */
package com.galtario.volterman2.wifiDirect

import java.io.File

class P2PMessage(val state: P2PAction, val message: String? = "unknownError", val files: Array<File>? = arrayOf())
