// Stand-in for RxPaparazzo's result (com.miguelbcr.ui.rx_paparazzo2): not served here; only the
// members the app calls. The activity result code and, on RESULT_OK, the picked data.
package com.miguelbcr.ui.rx_paparazzo2.entities

class Response<D>(private val resultCode: Int, private val data: D?) {
    fun resultCode(): Int = resultCode

    fun data(): D = checkNotNull(data) { "No data: result code $resultCode" }
}
