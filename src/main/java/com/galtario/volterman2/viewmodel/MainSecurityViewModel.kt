/*
 * Runs a four-digit PIN check alongside fingerprint authentication and publishes each outcome
 * through LiveData. Digits arrive through sumPin and diffPin; setDotBackground and
 * clearDotBackground read the current pin length, so marking the dot of a new digit follows sumPin
 * and clearing the last one precedes diffPin. Once the length reaches four, handlePin compares the
 * pin with the stored security PIN, posts WrongPin or Success and empties the pin. Fingerprint
 * outcomes are only relayed: handleFingerprintResult posts whatever it receives.
 */
package com.galtario.volterman2.viewmodel

import android.app.Application
import android.content.Context
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.MutableLiveData
import com.galtario.volterman2.services.FingerprintService
import com.galtario.volterman2.utils.AlarmUtils
import com.galtario.volterman2.utils.FingerprintResults
import com.galtario.volterman2.utils.FingerprintUtils
import com.galtario.volterman2.utils.PinCodeDots
import com.galtario.volterman2.utils.VoltermanUtils

class MainSecurityViewModel(application: Application) : LoadableViewModel(application) {

    /**
     * Digits entered so far; emptied after every full-length check.
     */
    private var pin = ""

    val setDotBackground: MutableLiveData<PinCodeDots> by lazy {
        MutableLiveData()
    }

    val clearDotBackground: MutableLiveData<PinCodeDots> by lazy {
        MutableLiveData()
    }

    enum class PinCodeResult {
        WrongPin, Success
    }

    val pinCodeResult: MutableLiveData<PinCodeResult> by lazy {
        MutableLiveData()
    }

    val fingerprintResults: MutableLiveData<FingerprintResults> by lazy {
        MutableLiveData()
    }

    val appModeType: MutableLiveData<Int> by lazy {
        MutableLiveData()
    }

    override fun setLifecycle(lifecycle: Lifecycle) {
        mLifecycle = lifecycle
    }

    fun isSDKSupportBiometric(): Boolean {
        return FingerprintUtils.getInstance().isSdkSupportedBiometricPrompt()
    }

    fun startFingerprintAuth(fragmentActivity: FragmentActivity) {
        FingerprintService(fragmentActivity).checkSDKVersion()
    }

    fun handleFingerprintResult(result: FingerprintResults) {
        fingerprintResults.postValue(result)
    }

    fun vibrate(context: Context) {
        AlarmUtils.getInstance().vibrate(context, 500L)
    }

    private fun invalidatePinValue() {
        pin = ""
    }

    fun sumPin(text: String) {
        pin = pin + text
    }

    fun diffPin() {
        // Needs a non-empty pin, as isPinNotEmpty reports; on an empty pin, substring(0, -1)
        // throws.
        pin = pin.substring(0, pin.length - 1)
    }

    fun setDotBackground() {
        // Example: once sumPin makes the pin "12", length 2 posts Dot2; length 0 or above 4 posts
        // nothing.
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

    fun clearDotBackground() {
        // Reads the length before removal: for "123" it posts Dot3, the dot of the digit that
        // diffPin drops.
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

    fun checkPinMaxSize(): Boolean = pin.length < 4

    fun isPinNotEmpty(): Boolean = pin.isNotEmpty()

    fun handlePin() {
        // Only four or more digits trigger the comparison; shorter input posts nothing.
        if (!checkPinMaxSize()) {
            if (pin !=
                VoltermanUtils.getSecurityModePinCode(
                    getApplication<Application>()
                )
            ) {
                pinCodeResult.postValue(PinCodeResult.WrongPin)
            } else {
                pinCodeResult.postValue(PinCodeResult.Success)
            }
            // Clearing after either result makes the next digit start a new attempt.
            invalidatePinValue()
        }
    }
}
