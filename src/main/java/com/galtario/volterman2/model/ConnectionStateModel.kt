/*
 * Lists connection states, from None through scanning, pairing, connecting and connected to
 * out-of-range, disconnected and Bluetooth off.
 */
package com.galtario.volterman2.model

enum class ConnectionStateModel
{
    None,
    Scanning,
    LocationOff,
    Upgrade,
    Pairing,
    Paired,
    Connecting,
    UpdatingDeviceState,
    Connected,
    OutOfRange,
    DeviceNotFound,
    Disconnecting,
    Disconnected,
    BluetoothOff
}
