/*
 * Drives the fingerprint unlock screen from authentication results published by a
 * MainSecurityViewModel shared with the host activity. onCreate fetches the ViewModel,
 * onCreateView inflates the layout and attaches the result observer and the "use PIN" listener,
 * and onViewCreated starts authentication. Success sets the activity result to AuthSucceed's code
 * and finishes the activity. Too many attempts, a cancelled dialog or a tap on the PIN text
 * navigate to the PIN screen. Error, help and failure results update one status text view.
 */
package com.galtario.volterman2.view.security

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import com.galtario.volterman2.R
import com.galtario.volterman2.utils.AuthState
import com.galtario.volterman2.utils.FingerprintResults
import com.galtario.volterman2.view.BaseFragment
import com.galtario.volterman2.viewmodel.MainSecurityViewModel

class FingerprintFragment : BaseFragment() {

    /**
     * Assigned in onCreate, which runs before onCreateView, so subscribeUI can use it without
     * hitting an uninitialized lateinit.
     */
    private lateinit var mainSecurityViewModel: MainSecurityViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to the activity, so PinCodeFragment's identical call gets the same instance and
        // the two screens share authentication state.
        mainSecurityViewModel = ViewModelProvider(requireActivity()).get(MainSecurityViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_fingerprint, container, false)
        // The observer is registered before the view is returned, so results that arrive once
        // authentication starts in onViewCreated are handled.
        subscribeUI(view)
        return view
    }

    fun subscribeUI(view: View) {
        // The lambda keeps the inflated view and looks up the status text on each event; results
        // that are null, and any result without a branch, are ignored.
        mainSecurityViewModel.fingerprintResults.observe(viewLifecycleOwner, {
            it?.let { fingerprint ->
                when (fingerprint) {
                    FingerprintResults.AuthenticationSucceeded -> {
                        // The code is set before finish() so the launching activity gets it as the
                        // result.
                        requireActivity().setResult(AuthState.AuthSucceed.code)
                        requireActivity().finish()
                    }
                    // Both outcomes go to the PIN screen, the same destination as the "use PIN"
                    // text below.
                    FingerprintResults.TooManyAttempts, FingerprintResults.CancelFingerprintDialog -> {
                        findNavController().navigate(FingerprintFragmentDirections.actionFingerprintToPinCode())
                    }
                    // Error and help only change the status text, so the user stays on this
                    // screen.
                    FingerprintResults.AuthenticationError -> {
                        view.findViewById<AppCompatTextView>(R.id.textViewFingerprintAuthProccess)
                            .setText(R.string.security_mode_fingerprint_auth_error)
                    }
                    FingerprintResults.AuthenticationHelp -> {
                        view.findViewById<AppCompatTextView>(R.id.textViewFingerprintAuthProccess)
                            .setText(R.string.fingerprint_dialog_touch_sensor)
                    }
                    FingerprintResults.AuthenticationFailed -> {
                        // With system biometric prompt the dialog shows its own feedback
                        if (!mainSecurityViewModel.isSDKSupportBiometric()) {

                            val shakeAnimation =
                                AnimationUtils.loadAnimation(requireContext(), R.anim.shake)
                            view.findViewById<AppCompatTextView>(R.id.textViewFingerprintAuthProccess)
                                .startAnimation(shakeAnimation)

                            view.findViewById<AppCompatTextView>(R.id.textViewFingerprintAuthProccess)
                                .setText(R.string.security_mode_fingerprint_not_recognized)
                            // Shake, the "not recognized" text and vibration form the in-app
                            // failure feedback, all skipped when the system prompt is in use.
                            mainSecurityViewModel.vibrate(requireContext())

                        }
                    }
                    else -> {

                    }
                }
            }
        })

        // Lets the user go to the PIN screen without waiting for a fingerprint result.
        view.findViewById<AppCompatTextView>(R.id.textViewUsePinCode).setOnClickListener {
            findNavController().navigate(FingerprintFragmentDirections.actionFingerprintToPinCode())
        }

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The same isSDKSupportBiometric check gates the failure feedback above, so in that mode
        // the custom layout stays hidden and silent.
        if (mainSecurityViewModel.isSDKSupportBiometric()) {
            view.findViewById<RelativeLayout>(R.id.rootLayout).visibility = View.GONE
        }
        // Runs each time the view is created, so returning to this screen starts authentication
        // again.
        mainSecurityViewModel.startFingerprintAuth(requireActivity())
    }
}
