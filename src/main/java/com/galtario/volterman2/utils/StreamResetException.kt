package com.galtario.volterman2.utils

import com.galtario.volterman2.R

/**
 * The server reset the stream while a transfer was running.
 */
class StreamResetException : VoltermanException(R.string.error_connection_interrupted)
