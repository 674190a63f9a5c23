/*
 * Runs the PIN unlock screen: ten digit buttons, a clear button and four dots that show entry
 * progress. The entered PIN is held in the activity-scoped MainSecurityViewModel. This fragment
 * forwards clicks to it through sumPin, diffPin and handlePin, then repaints the dots from its
 * setDotBackground and clearDotBackground events. pinCodeResult gives the outcome. A wrong PIN
 * shakes the label, vibrates and outlines every dot. Success sets the activity result and
 * finishes. Observers and the clear listener are attached in onCreateView, and digit listeners in
 * onViewCreated, so all are in place before the first tap.
 */
package com.galtario.volterman2.view.security

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.galtario.volterman2.R
import com.galtario.volterman2.utils.AuthState
import com.galtario.volterman2.utils.PinCodeDots
import com.galtario.volterman2.utils.SecurityModeRoundView
import com.galtario.volterman2.viewmodel.MainSecurityViewModel

class PinCodeFragment : Fragment(), View.OnClickListener {

    /**
     * Assigned in onCreate, before onCreateView uses it in subscribeUI.
     */
    private lateinit var mainSecurityViewModel: MainSecurityViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to the activity, so this is the instance FingerprintFragment also uses.
        mainSecurityViewModel =
            ViewModelProvider(requireActivity()).get(MainSecurityViewModel::class.java)

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_pin_code, container, false)
        subscribeUI(view)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each newly created view starts with all four dots outlined, whatever the ViewModel
        // emitted before.
        setDotsDefaultBackground(view)
        setButtonsClickListeners(view)
    }

    fun subscribeUI(view: View) {
        // Each emitted PinCodeDots value fills one dot, for example Dot3 gives dotNum3 the filled
        // drawable; any other value changes nothing.
        mainSecurityViewModel.setDotBackground.observe(viewLifecycleOwner, {
            it?.let { dot ->
                when (dot) {
                    // Safe-call lookups here skip a missing dot view instead of throwing.
                    PinCodeDots.Dot1 -> view.findViewById<View>(R.id.dotNum1)
                        ?.setBackgroundResource(R.drawable.ic_circle_main_bg)
                    PinCodeDots.Dot2 -> view.findViewById<View>(R.id.dotNum2)
                        ?.setBackgroundResource(R.drawable.ic_circle_main_bg)
                    PinCodeDots.Dot3 -> view.findViewById<View>(R.id.dotNum3)
                        ?.setBackgroundResource(R.drawable.ic_circle_main_bg)
                    PinCodeDots.Dot4 -> view.findViewById<View>(R.id.dotNum4)
                        ?.setBackgroundResource(R.drawable.ic_circle_main_bg)
                    else -> {

                    }
                }
            }
        })

        // Mirrors the observer above but restores the outline drawable, undoing one filled dot.
        mainSecurityViewModel.clearDotBackground.observe(viewLifecycleOwner, {
            it?.let { dot ->
                when (dot) {
                    PinCodeDots.Dot1 -> view.findViewById<View>(R.id.dotNum1)
                        ?.setBackgroundResource(R.drawable.ic_circle_stroke_bg)
                    PinCodeDots.Dot2 -> view.findViewById<View>(R.id.dotNum2)
                        ?.setBackgroundResource(R.drawable.ic_circle_stroke_bg)
                    PinCodeDots.Dot3 -> view.findViewById<View>(R.id.dotNum3)
                        ?.setBackgroundResource(R.drawable.ic_circle_stroke_bg)
                    PinCodeDots.Dot4 -> view.findViewById<View>(R.id.dotNum4)
                        ?.setBackgroundResource(R.drawable.ic_circle_stroke_bg)
                    else -> {

                    }
                }
            }
        })


        mainSecurityViewModel.pinCodeResult.observe(viewLifecycleOwner, {
            it?.let { pinCodeResult ->
                when (pinCodeResult) {
                    // Only the dots are repainted here; the digits themselves are reset, if at
                    // all, inside the ViewModel.
                    MainSecurityViewModel.PinCodeResult.WrongPin -> {
                        val shakeAnimation =
                            AnimationUtils.loadAnimation(requireContext(), R.anim.shake)
                        view.findViewById<TextView>(R.id.textViewUnlockWithPinCode)
                            .startAnimation(shakeAnimation)

                        view.findViewById<TextView>(R.id.textViewUnlockWithPinCode)
                            .setText(R.string.security_mode_wrong_pin)

                        mainSecurityViewModel.vibrate(requireContext())

                        // All four dots are outlined at once rather than one by one.
                        setDotsDefaultBackground(view)
                    }
                    // Same success handling as the fingerprint screen: result code first, then
                    // finish().
                    MainSecurityViewModel.PinCodeResult.Success -> {
                        requireActivity().setResult(AuthState.AuthSucceed.code)
                        requireActivity().finish()
                    }
                    else -> {

                    }
                }
            }
        })


        // The clear button has its own listener, so it never reaches onClick below.
        view.findViewById<SecurityModeRoundView>(R.id.imageButtonClear).setOnClickListener {
            // With an empty PIN the tap does nothing, so no dot is cleared and diffPin is not
            // called.
            if (mainSecurityViewModel.isPinNotEmpty()) {
                // The dot event is requested before diffPin runs; keep this order if either call
                // depends on the current PIN length.
                mainSecurityViewModel.clearDotBackground()
                mainSecurityViewModel.diffPin()
            }
        }

    }

    /**
     * These lookups are not null-safe, so the layout must contain all four dot views.
     */
    private fun setDotsDefaultBackground(view: View) {
        view.findViewById<View>(R.id.dotNum1)
            .setBackgroundResource(R.drawable.ic_circle_stroke_bg)
        view.findViewById<View>(R.id.dotNum2)
            .setBackgroundResource(R.drawable.ic_circle_stroke_bg)
        view.findViewById<View>(R.id.dotNum3)
            .setBackgroundResource(R.drawable.ic_circle_stroke_bg)
        view.findViewById<View>(R.id.dotNum4)
            .setBackgroundResource(R.drawable.ic_circle_stroke_bg)
    }

    /**
     * All ten digit buttons share this fragment as their listener; onClick tells them apart only
     * by the label text inside each one.
     */
    private fun setButtonsClickListeners(view: View) {
        view.findViewById<SecurityModeRoundView>(R.id.buttonNumber0).setOnClickListener(this)
        view.findViewById<SecurityModeRoundView>(R.id.buttonNumber1).setOnClickListener(this)
        view.findViewById<SecurityModeRoundView>(R.id.buttonNumber2).setOnClickListener(this)
        view.findViewById<SecurityModeRoundView>(R.id.buttonNumber3).setOnClickListener(this)
        view.findViewById<SecurityModeRoundView>(R.id.buttonNumber4).setOnClickListener(this)
        view.findViewById<SecurityModeRoundView>(R.id.buttonNumber5).setOnClickListener(this)
        view.findViewById<SecurityModeRoundView>(R.id.buttonNumber6).setOnClickListener(this)
        view.findViewById<SecurityModeRoundView>(R.id.buttonNumber7).setOnClickListener(this)
        view.findViewById<SecurityModeRoundView>(R.id.buttonNumber8).setOnClickListener(this)
        view.findViewById<SecurityModeRoundView>(R.id.buttonNumber9).setOnClickListener(this)
    }

    // Digit buttons append their label to the entered PIN
    override fun onClick(v: View) {
        // Only SecurityModeRoundView clicks append a digit; any other view skips straight to
        // handlePin.
        if (v is SecurityModeRoundView) {
            // When checkPinMaxSize returns false, the tapped digit is dropped and no dot changes.
            if (mainSecurityViewModel.checkPinMaxSize()) {
                // The digit comes from the button's roundViewText child; a button labelled "7"
                // appends "7".
                val view = v.findViewById<TextView>(R.id.roundViewText)
                mainSecurityViewModel.apply {
                    sumPin(view.text.toString())
                    // Called after sumPin, so the dot event is raised once the new digit is
                    // stored.
                    setDotBackground()
                }
            }
        }
        // Runs on every click, including ones dropped by the size check; its outcome reaches the
        // screen only through the pinCodeResult observer.
        mainSecurityViewModel.handlePin()
    }
}
