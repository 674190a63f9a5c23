/*
 * Answers the device checks behind fingerprint authentication: API level, hardware presence,
 * enrolled fingerprints and the stored security mode. Because the constructor is private, the only
 * instance comes from getInstance, which creates it on first call. The class keeps no state of its
 * own, so the instance just groups the checks.
 */
package com.galtario.volterman2.utils

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.hardware.fingerprint.FingerprintManagerCompat

class FingerprintUtils private constructor() {

    fun isSdkSupportedBiometricPrompt() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P

    fun isSdkVersionSupported() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M

    private fun isHardwareSupportedBiometricPrompt(context: Context) =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context.packageManager
            .hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)

    private fun isHardwareSupportedFingerprint(context: Context) =
        FingerprintManagerCompat.from(context).isHardwareDetected


    /**
     * From API 28 the hardware is judged by the fingerprint system feature; below that,
     * FingerprintManagerCompat's hardware detection decides.
     */
    fun isHardwareSupported(context: Context): Boolean = if (isSdkSupportedBiometricPrompt()) {
        isHardwareSupportedBiometricPrompt(context)
    } else {
        isHardwareSupportedFingerprint(context)
    }

    fun isFingerprintEnrolled(context: Context) =
        FingerprintManagerCompat.from(context).hasEnrolledFingerprints()

    /**
     * Only 1 passes through; 0 and every other value, such as 2, map to 0.
     */
    fun checkSecurityModeType(context: Context): Int {
        return when (VoltermanUtils.getSecurityModeType(context)) {
            0 -> 0
            1 -> 1
            else -> 0
        }
    }

    companion object {

        private var INSTANCE: FingerprintUtils? = null

        fun getInstance(): FingerprintUtils {
            if (INSTANCE == null) {
                INSTANCE = FingerprintUtils()
            }

            return INSTANCE!!
        }
    }
}
