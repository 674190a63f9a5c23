package com.galtario.volterman2.utils

interface Actions {
    companion object {
        /**
         * The prefix is com.galtario.volterman, not the volterman2 package name; senders and
         * filters must use this exact string.
         */
        const val ACTION_CANCEL_NOTIFICATIONS = "com.galtario.volterman.action.CancelNotifications"
    }
}
