/*
 * Drives a security settings screen where the user picks PIN code or fingerprint and types a
 * four-digit PIN. A spinner choice is saved through VoltermanUtils, then either reports whether a
 * PIN is stored or runs the fingerprint checks in turn: SDK level, hardware, runtime permission
 * via RxPermissions, then enrolment. Each outcome is posted as a SecurityModeProcess to LiveData
 * the view observes. Digits collect in the private pin buffer through sumPin and diffPin, the dot
 * LiveData mirror its length, and handlePin acts once four digits are in and then empties the
 * buffer.
 */
package com.galtario.volterman2.viewmodel.main.settings

import android.Manifest
import android.app.Application
import android.content.Context
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.MutableLiveData
import com.tbruyelle.rxpermissions2.RxPermissions
import com.galtario.volterman2.utils.AlarmUtils
import com.galtario.volterman2.utils.FingerprintUtils
import com.galtario.volterman2.utils.NumbersViewType
import com.galtario.volterman2.utils.PinCodeDots
import com.galtario.volterman2.utils.SecurityModeProcess
import com.galtario.volterman2.utils.VoltermanUtils
import com.galtario.volterman2.viewmodel.LoadableViewModel

class SecurityModeViewModel(application: Application) : LoadableViewModel(application) {


    /**
     * Receives every result of the mode selection and fingerprint checks; postValue is used
     * throughout, which LiveData accepts from any thread, including permission callbacks.
     */
    val securityModeProcess: MutableLiveData<SecurityModeProcess> by lazy {
        MutableLiveData<SecurityModeProcess>()
    }

    val setDotBackground: MutableLiveData<PinCodeDots> by lazy {
        MutableLiveData<PinCodeDots>()
    }

    val clearDotBackground: MutableLiveData<PinCodeDots> by lazy {
        MutableLiveData<PinCodeDots>()
    }

    val spinnerItems: MutableLiveData<SpinnerDataType> by lazy {
        MutableLiveData<SpinnerDataType>()
    }

    val numberViewType: MutableLiveData<NumbersViewType> by lazy {
        MutableLiveData<NumbersViewType>()
    }

    /**
     * Digits typed so far: sumPin appends, diffPin drops the last, and handlePin resets it to
     * empty after acting on four digits.
     */
    private var pin: String = ""

    override fun setLifecycle(lifecycle: Lifecycle) {
        this.mLifecycle = lifecycle
    }

    /**
     * Posts both labels with the stored mode index so the spinner can preselect it; index 0 is PIN
     * Code and 1 is Fingerprint, matching the position test in handleSpinnerItemSelected.
     */
    fun initSpinnerItems() {
        spinnerItems.postValue(
            SpinnerDataType(
                arrayOf(
                    "PIN Code",
                    "Fingerprint"
                ), VoltermanUtils.getSecurityModeType(getApplication())
            )
        )
    }

    /**
     * The choice is stored before any check runs, so fingerprint mode is saved even when the
     * device then fails a check; any position other than 0 takes the fingerprint path.
     */
    fun handleSpinnerItemSelected(position: Int, context: Context, fragment: Fragment) {
        VoltermanUtils.setSecurityModeType(position, context)
        if (position == 0) {
            if (isPinAlreadySet()) {
                securityModeProcess.postValue(SecurityModeProcess.PinCodeAlreadySet)
            } else {
                securityModeProcess.postValue(SecurityModeProcess.PinCodeDontSetYet)
            }
        } else {
            checkFingerprint(context, fragment)
        }
    }


    data class SpinnerDataType(val items: Array<String>, val securityType: Int) {
        // Arrays are compared by content, not by reference
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as SpinnerDataType

            if (!items.contentEquals(other.items)) return false
            return securityType == other.securityType
        }

        override fun hashCode(): Int {
            // Combines the array content hash with securityType so that instances equal under
            // equals also hash alike.
            return items.contentHashCode() * 31 + securityType
        }
    }

    /**
     * Newest API first: a BiometricPrompt-capable SDK requests USE_BIOMETRIC, an older supported
     * SDK requests USE_FINGERPRINT, otherwise SdkDontSupportFingerprint is posted; both supported
     * branches check hardware before asking for permission.
     */
    private fun checkFingerprint(context: Context, fragment: Fragment) {
        when {
            FingerprintUtils.getInstance().isSdkSupportedBiometricPrompt() -> {
                checkHardwareSupportFingerprint(context) {
                    requestBiometricPermission(context, fragment)
                }
            }

            FingerprintUtils.getInstance().isSdkVersionSupported() -> {
                checkHardwareSupportFingerprint(context) {
                    requestUseFingerprintPermission(fragment, context)
                }
            }

            else -> {
                securityModeProcess.postValue(
                    SecurityModeProcess.SdkDontSupportFingerprint
                )
            }
        }
    }

    private fun checkHardwareSupportFingerprint(
        context: Context,
        callback: () -> Unit
    ) {
        // The callback runs only when hardware is present; otherwise
        // HardwareDontSupportFingerprint is posted and the flow stops there.
        if (FingerprintUtils.getInstance().isHardwareSupported(context)) callback() else {
            securityModeProcess.postValue(SecurityModeProcess.HardwareDontSupportFingerprint)
        }
    }

    private fun requestUseFingerprintPermission(fragment: Fragment, context: Context) {

        // The subscription is added to compositeDisposable alongside the ViewModel's other
        // subscriptions; when the permission is denied, it is false and nothing is posted.
        compositeDisposable.add(
            RxPermissions(fragment).request(Manifest.permission.USE_FINGERPRINT).subscribe {
                if (it) checkFingerprintEnrolledFromSettings(context) {
                    securityModeProcess.postValue(
                        SecurityModeProcess.FingerprintDontEnrolledInSettings
                    )
                }
            })
    }

    private fun requestBiometricPermission(context: Context, fragment: Fragment) {
        compositeDisposable.add(
            RxPermissions(fragment).request(Manifest.permission.USE_BIOMETRIC).subscribe {
                if (it) checkFingerprintEnrolledFromSettings(context) {
                    securityModeProcess.postValue(
                        SecurityModeProcess.FingerprintDontEnrolledInSettings
                    )
                }
            })
    }

    /**
     * The callback is the not-enrolled branch; an enrolled fingerprint still needs a PIN, so the
     * result is PinForFingerprintAlreadySet or SetPinForFingerprint depending on whether one is
     * stored.
     */
    internal fun checkFingerprintEnrolledFromSettings(context: Context, callback: () -> Unit) {
        if (FingerprintUtils.getInstance().isFingerprintEnrolled(context)) {
            if (isPinAlreadySet()) {
                securityModeProcess.postValue(
                    SecurityModeProcess.PinForFingerprintAlreadySet
                )
            } else {
                securityModeProcess.postValue(
                    SecurityModeProcess.SetPinForFingerprint
                )
            }
        } else callback()
    }

    /**
     * An empty stored string means no PIN; the !! throws if storage returns null.
     */
    private fun isPinAlreadySet() =
        VoltermanUtils.getSecurityModePinCode(getApplication())!!.isNotEmpty()


    fun sumPin(text: String) {
        pin += text
    }

    /**
     * Drops the last digit, e.g. "123" becomes "12". The buffer must not be empty (the caller
     * checks isPinNotEmpty first): on "" the range 0 until -1 ends at -1 and substring throws.
     */
    fun diffPin() {
        pin = pin.substring(0 until pin.length - 1)
    }

    /**
     * Fills the dot for the current length, so it belongs after sumPin: with "12" it posts Dot2.
     * Lengths 0 or above 4 post nothing.
     */
    fun setDotBackground() {
        when (pin.length) {
            1 -> {
                setDotBackground.postValue(PinCodeDots.Dot1)
            }

            2 -> {
                setDotBackground.postValue(PinCodeDots.Dot2)
            }
            3 -> {
                setDotBackground.postValue(PinCodeDots.Dot3)
            }
            4 -> {
                setDotBackground.postValue(PinCodeDots.Dot4)
            }
        }
    }

    /**
     * Clears the dot for the current length, so to empty the last filled dot it has to run before
     * diffPin: with "123" it clears Dot3, and diffPin then leaves "12".
     */
    fun clearDotBackground() {
        when (pin.length) {
            1 -> {
                clearDotBackground.postValue(PinCodeDots.Dot1)
            }

            2 -> {
                clearDotBackground.postValue(PinCodeDots.Dot2)
            }
            3 -> {
                clearDotBackground.postValue(PinCodeDots.Dot3)
            }
            4 -> {
                clearDotBackground.postValue(PinCodeDots.Dot4)
            }
        }
    }

    /**
     * True while another digit may be added; false once four are in, which is the condition
     * handlePin waits for.
     */
    fun checkPinMaxSize() = pin.length < 4

    fun isPinNotEmpty() = pin.isNotEmpty()

    /**
     * Does nothing below four digits. With a stored PIN, a matching entry removes it and posts
     * PinsIsEqual, a different one posts WrongPin; with none stored, the entry is saved. The
     * buffer is emptied in every four-digit case.
     */
    fun handlePin() {

        if (!checkPinMaxSize()) {

            if (isPinAlreadySet()) {
                if (pin == VoltermanUtils.getSecurityModePinCode(getApplication())) {
                    //RemovePin
                    VoltermanUtils.removeSecurityPinCode(getApplication())

                    numberViewType.postValue(NumbersViewType.PinsIsEqual)
                } else {

                    //WrongPin
                    numberViewType.postValue(NumbersViewType.WrongPin)
                }
            } else {
                //SuccessfullySet
                VoltermanUtils.setSecurityModePinCode(pin, getApplication())
                numberViewType.postValue(NumbersViewType.PinCodeSuccessfullyChanged)
            }
            invalidatePinValue()
        }
    }

    private fun invalidatePinValue() {
        pin = ""
    }

    fun vibrate(context: Context) {
        AlarmUtils.getInstance().vibrate(context, 500)
    }

}
