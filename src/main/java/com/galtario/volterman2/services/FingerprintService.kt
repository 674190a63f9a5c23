/*
 * Starts one fingerprint authentication and reports how it ended as a FingerprintResults value,
 * whichever platform API runs it. checkSDKVersion is the only entry point and picks the API. Both
 * start methods install callbacks that turn every success, non-match, help message and terminal
 * error into a call to the shared view model's handleFingerprintResult. Both APIs fold their error
 * codes the same way: lockouts become TooManyAttempts and cancellations become
 * CancelFingerprintDialog. The view model therefore never needs to know which API produced a
 * result.
 */
package com.galtario.volterman2.services

import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.CancellationSignal

import androidx.annotation.RequiresApi
import androidx.core.hardware.fingerprint.FingerprintManagerCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider

import com.galtario.volterman2.R
import com.galtario.volterman2.utils.FingerprintResults
import com.galtario.volterman2.utils.FingerprintUtils
import com.galtario.volterman2.viewmodel.MainSecurityViewModel

/**
 * Runs the platform fingerprint check for the unlock screen: the system BiometricPrompt from
 * Android 9, the fingerprint manager before it. Results go to the activity's
 * MainSecurityViewModel.handleFingerprintResult.
 */
class FingerprintService(private val fragmentActivity: FragmentActivity) {

    /**
     * ViewModelProvider scoped to the activity returns the activity's own instance, so any
     * fragment of the same activity that asks for MainSecurityViewModel receives these results. It
     * is resolved in the constructor, so the service can only be created once the activity can
     * hand out view models.
     */
    private val mainSecurityViewModel =
        ViewModelProvider(fragmentActivity).get(MainSecurityViewModel::class.java)

    /**
     * Each call starts a fresh authentication. The cancellation signals are created inline and
     * never kept, so nothing here can cancel an earlier one.
     */
    fun checkSDKVersion() {
        if (FingerprintUtils.getInstance().isSdkSupportedBiometricPrompt()) {
            startBiometricPrompt()
        } else {
            startFingerprintManager()
        }
    }

    @RequiresApi(Build.VERSION_CODES.P)
    private fun startBiometricPrompt() {
        // The main executor runs both the negative button and the authentication callbacks, so the
        // view model is always called on the main thread.
        val executor = fragmentActivity.mainExecutor
        BiometricPrompt.Builder(fragmentActivity)
            .setTitle(fragmentActivity.getString(R.string.fingerprint_prompt_title))
            .setDescription(fragmentActivity.getString(R.string.fingerprint_prompt_description))
            .setNegativeButton(fragmentActivity.getString(R.string.fingerprint_prompt_use_pin), executor) { _, _ ->
                mainSecurityViewModel.handleFingerprintResult(FingerprintResults.CancelFingerprintDialog)
            }
            .build()
            .authenticate(CancellationSignal(), executor, object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult?) {
                    mainSecurityViewModel.handleFingerprintResult(FingerprintResults.AuthenticationSucceeded)
                }

                // A finger that does not match does not end the prompt. The prompt stays open and
                // more callbacks can follow, so AuthenticationFailed may arrive several times
                // before a success or an error.
                override fun onAuthenticationFailed() {
                    mainSecurityViewModel.handleFingerprintResult(FingerprintResults.AuthenticationFailed)
                }

                override fun onAuthenticationHelp(helpCode: Int, helpString: CharSequence?) {
                    mainSecurityViewModel.handleFingerprintResult(FingerprintResults.AuthenticationHelp)
                }

                override fun onAuthenticationError(errorCode: Int, errString: CharSequence?) {
                    mainSecurityViewModel.handleFingerprintResult(
                        when (errorCode) {
                            BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT,
                            BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT_PERMANENT -> FingerprintResults.TooManyAttempts
                            // User and system cancellation map to the same result as the use-PIN
                            // button, so every way of leaving the prompt looks alike to the view
                            // model.
                            BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED,
                            BiometricPrompt.BIOMETRIC_ERROR_CANCELED -> FingerprintResults.CancelFingerprintDialog
                            else -> FingerprintResults.AuthenticationError
                        }
                    )
                }
            })
    }

    private fun startFingerprintManager() {
        // No crypto object is passed, so a success is not bound to any key.
        FingerprintManagerCompat.from(fragmentActivity).authenticate(
            null, 0, androidx.core.os.CancellationSignal(),
            object : FingerprintManagerCompat.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: FingerprintManagerCompat.AuthenticationResult?) {
                    mainSecurityViewModel.handleFingerprintResult(FingerprintResults.AuthenticationSucceeded)
                }

                override fun onAuthenticationFailed() {
                    mainSecurityViewModel.handleFingerprintResult(FingerprintResults.AuthenticationFailed)
                }

                override fun onAuthenticationHelp(helpMsgId: Int, helpString: CharSequence?) {
                    mainSecurityViewModel.handleFingerprintResult(FingerprintResults.AuthenticationHelp)
                }

                override fun onAuthenticationError(errMsgId: Int, errString: CharSequence?) {
                    mainSecurityViewModel.handleFingerprintResult(
                        when (errMsgId) {
                            // FINGERPRINT_ERROR_LOCKOUT (7) and FINGERPRINT_ERROR_LOCKOUT_PERMANENT (9)
                            7, 9 -> FingerprintResults.TooManyAttempts
                            // FINGERPRINT_ERROR_CANCELED (5) and FINGERPRINT_ERROR_USER_CANCELED (10)
                            5, 10 -> FingerprintResults.CancelFingerprintDialog
                            else -> FingerprintResults.AuthenticationError
                        }
                    )
                }
            }, null
        )
    }
}
