package com.galtario.volterman2.utils

import androidx.annotation.StringRes

/**
 * Base of the app's own errors; messageId is the string resource shown for it.
 */
open class VoltermanException(@StringRes val messageId: Int) : Exception()
