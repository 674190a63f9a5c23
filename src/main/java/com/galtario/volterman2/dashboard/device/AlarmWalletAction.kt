/*
 * Holds the view model's alarmWallet call until this function is invoked.
 */
package com.galtario.volterman2.dashboard.device

class AlarmWalletAction(private val fragment: WalletDashboardFragment) : () -> Unit {
    override fun invoke() {
        fragment.walletDashboardViewModel.alarmWallet()
    }
}
