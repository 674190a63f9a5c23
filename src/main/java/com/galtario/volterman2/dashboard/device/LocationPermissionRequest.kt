/*
 * Outside help mode, requests fine location permission through RxPermissions on the fragment. The
 * result goes to PermissionResultConsumer, which opens tracking if permission was granted.
 */
package com.galtario.volterman2.dashboard.device

import android.Manifest
import com.tbruyelle.rxpermissions2.RxPermissions
import com.galtario.volterman2.HelpWrapper
import io.reactivex.functions.Consumer

class LocationPermissionRequest(
        val fragment: WalletDashboardFragment
) : Consumer<Unit> {
    override fun accept(it: Unit) {
        if (HelpWrapper.isShowing()) return
        RxPermissions(fragment)
                .request(Manifest.permission.ACCESS_FINE_LOCATION)
                .subscribe(PermissionResultConsumer(this))
    }
}
