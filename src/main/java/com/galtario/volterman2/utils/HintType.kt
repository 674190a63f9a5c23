/*
 * Five fixed hint kinds, each a constant of this enum.
 */
package com.galtario.volterman2.utils

enum class HintType {
    Dashboard,
    DashboardWallet,
    DashboardPC,
    Tracking,
    WiFiHotspot
}
