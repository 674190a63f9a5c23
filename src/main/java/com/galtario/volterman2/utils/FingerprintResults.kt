/*
 * Outcomes of a fingerprint authentication attempt, including dialog cancellation and lockout.
 */
package com.galtario.volterman2.utils

enum class FingerprintResults {
    AuthenticationSucceeded,
    AuthenticationFailed,
    AuthenticationError,
    AuthenticationHelp,
    CancelFingerprintDialog,
    TooManyAttempts
}
