/*
 * Pairing steps that PairingFragment shows as progress text; None clears the text.
 */
package com.galtario.volterman2.connection

enum class PairingState {
    None, Scanning, Pairing, Paired
}
