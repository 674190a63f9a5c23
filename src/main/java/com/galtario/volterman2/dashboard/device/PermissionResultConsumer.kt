/*
 * Receives the location permission result and asks the view model to open tracking only when it
 * was granted; a denial does nothing.
 */
package com.galtario.volterman2.dashboard.device

import io.reactivex.functions.Consumer

class PermissionResultConsumer(
        private val request: LocationPermissionRequest
) : Consumer<Boolean> {
    override fun accept(granted: Boolean) {
        if (granted) {
            request.fragment.walletDashboardViewModel.openTracking()
        }
    }
}
