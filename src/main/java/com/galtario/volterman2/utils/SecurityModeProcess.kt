/*
 * Setup states for PIN and fingerprint: missing support or enrolment, and which code exists.
 */
package com.galtario.volterman2.utils

enum class SecurityModeProcess {
    FingerprintDontEnrolledInSettings,
    SdkDontSupportFingerprint,
    HardwareDontSupportFingerprint,
    PinForFingerprintAlreadySet,
    PinCodeDontSetYet,
    PinCodeAlreadySet,
    SetPinForFingerprint
}
