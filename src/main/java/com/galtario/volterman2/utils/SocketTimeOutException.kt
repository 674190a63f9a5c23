package com.galtario.volterman2.utils

import com.galtario.volterman2.R

/**
 * The connection timed out while a transfer was running.
 */
class SocketTimeOutException : VoltermanException(R.string.error_connection_timeout)
