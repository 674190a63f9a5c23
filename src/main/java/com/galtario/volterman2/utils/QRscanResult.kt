/*
 * Outcome of a scan: nothing read, a wallet code, or another code.
 */
package com.galtario.volterman2.utils

enum class QRscanResult {
    None,
    VoltermanDevice,
    OtherDevice
}
