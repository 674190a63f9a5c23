package com.galtario.volterman2.model

/**
 * A wallet acknowledgement: the command it answers and the integer it sent back.
 */
data class ResponseCode(val command: Int, val code: Int)
