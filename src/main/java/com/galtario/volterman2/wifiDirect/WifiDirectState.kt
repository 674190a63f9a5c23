/*
 * States a Wi-Fi Direct connection or transfer is reported in.
 */
package com.galtario.volterman2.wifiDirect

enum class WifiDirectState {
    None, Disconnected, Connected, Connecting, AnotherProcessInProgress, Processing, Finished, Error
}
