// Stand-in for RxPaparazzo's picked file (com.miguelbcr.ui.rx_paparazzo2): not served here; only
// the members the app calls. The local copy of the picked content.
package com.miguelbcr.ui.rx_paparazzo2.entities

import java.io.File

class FileData(val file: File)
