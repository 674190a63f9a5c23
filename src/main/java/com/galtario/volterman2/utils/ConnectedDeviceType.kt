/*
 * Which of the two device kinds the current connection is to.
 */
package com.galtario.volterman2.utils

enum class ConnectedDeviceType {
    Wallet,
    PassportCover
}
