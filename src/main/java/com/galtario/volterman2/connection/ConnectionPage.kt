/*
 * Lists the pages the connection flow can navigate to.
 */
package com.galtario.volterman2.connection

enum class ConnectionPage {
    None,
    Connecting,
    DeviceNotFound,
    FAQ,
    PairingStart,
    Pairing,
    Cancel,
    Upgrade,
    EndConnection,
    LocationDialog
}
