/*
 * Runs a settings screen where the user picks a security mode from a spinner, sets or changes a
 * PIN on a ten-key pad with four indicator dots, and turns the unlock screen on or off from an
 * action-bar switch. onCreate gets the view model, onCreateView inflates the layout and calls
 * subscribeUI to attach every observer and click listener, and onViewCreated then calls
 * initSpinnerItems to fill the spinner. Key presses go to the view model through onClick; the view
 * model answers through LiveData (spinnerItems, securityModeProcess, setDotBackground,
 * clearDotBackground, numberViewType), and the observers turn each value into visibility changes,
 * prompt texts and dot backgrounds. The fragment's UI state lives in its views and the view model;
 * only the switch state is written to the preferences.
 */
package com.galtario.volterman2.view.main.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.ViewModelProvider

import com.google.android.material.button.MaterialButton
import com.galtario.volterman2.R
import com.galtario.volterman2.utils.NumbersViewType
import com.galtario.volterman2.utils.PinCodeDots
import com.galtario.volterman2.utils.SecurityModeProcess
import com.galtario.volterman2.utils.SecurityModeRoundView
import com.galtario.volterman2.utils.VoltermanUtils
import com.galtario.volterman2.view.BaseFragment
import com.galtario.volterman2.viewmodel.main.settings.SecurityModeViewModel

/**
 * Acts as the click listener for the ten digit keys, so every digit press arrives in onClick
 * below.
 */
class SecurityModeFragment : BaseFragment(), View.OnClickListener {

    /**
     * Stays null until onCreateOptionsMenu runs, and is replaced whenever the menu is rebuilt;
     * every access uses ?. so the observers can run before the menu exists.
     */
    private var switchCompat: SwitchCompat? = null

    /**
     * Assigned in onCreate, which runs before onCreateView, so subscribeUI can rely on it being
     * set.
     */
    private lateinit var securityModeViewModel: SecurityModeViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // ViewModelProvider(this) scopes the view model to this fragment, so the same instance
        // survives configuration changes while the fragment lives.
        setViewModel(ViewModelProvider(this).get(SecurityModeViewModel::class.java))
        // The assignment expects vm() to return a SecurityModeViewModel; any other type throws
        // ClassCastException here.
        securityModeViewModel = vm()
        // Without this call the framework never calls onCreateOptionsMenu, and the switch would
        // not appear.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val view = inflater.inflate(R.layout.fragment_security_mode, container, false)
        // The root view is passed in because the fragment's own view is still null until this
        // method returns.
        subscribeUI(view)
        return view
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.switch_item, menu)
        val item = menu?.findItem(R.id.menu_item_switch)
        item?.setActionView(R.layout.action_bar_switch_icon)
        // The switch lives inside the menu item's action view, so it is looked up there rather
        // than in the fragment layout.
        switchCompat = item?.actionView?.findViewById<SwitchCompat>(R.id.switchMenu)
        // The switch turns the unlock screen on or off; its state is kept in the preferences.
        switchCompat?.isChecked = VoltermanUtils.getSecurityModeSwitchState(requireContext())
        // The listener is attached after isChecked is restored, so loading the saved state does
        // not trigger a write back to the preferences.
        switchCompat?.setOnCheckedChangeListener { _, isChecked ->
            VoltermanUtils.setSecurityModeSwitchState(requireContext(), isChecked)
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Wires all LiveData observers to the view's lifecycle and sets up the button listeners;
     * called once for each created view.
     */
    fun subscribeUI(view: View) {

        // Each emission builds a new adapter and replaces the selection and listener, so a later
        // value fully resets the spinner.
        securityModeViewModel.spinnerItems.observe(viewLifecycleOwner) { t ->
            val adapter = ArrayAdapter(
                requireContext(),
                R.layout.spinner_item,
                t.items
            )

            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            view.findViewById<AppCompatSpinner>(R.id.securityModeSpinner).apply {
                this.adapter = adapter
            }
            // securityType is used as a position in items, so it must be a valid index into that
            // list.
            view.findViewById<AppCompatSpinner>(R.id.securityModeSpinner)
                .setSelection(t.securityType)

            // A spinner reports its selection on the next layout after an adapter is set, so this
            // listener also fires once for the restored position, not only when the user picks an
            // item.
            view.findViewById<AppCompatSpinner>(R.id.securityModeSpinner)
                .onItemSelectedListener = object :
                AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    val context = requireContext()
                    // Hands the chosen position to the view model along with a context and this
                    // fragment.
                    securityModeViewModel.handleSpinnerItemSelected(
                        position,
                        context,
                        this@SecurityModeFragment
                    )
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            }
        }

        // Each branch sets the two buttons, the description text and the keypad panel
        // (bottomRootView) to one screen state; a branch that does not touch a view leaves it as
        // the previous state left it. Null and unlisted values change nothing.
        securityModeViewModel.securityModeProcess.observe(viewLifecycleOwner) { t ->
            t?.run {
                when (this) {
                    // The keypad panel's visibility is not changed here, unlike the two
                    // unsupported-fingerprint cases below.
                    SecurityModeProcess.FingerprintDontEnrolledInSettings -> {
                        view.findViewById<MaterialButton>(R.id.buttonSetPinCode).visibility =
                            View.GONE
                        view.findViewById<MaterialButton>(R.id.buttonChangePinCode).visibility =
                            View.GONE
                        view.findViewById<TextView>(R.id.textViewSecurityModeDescription).visibility =
                            View.VISIBLE
                        view.findViewById<TextView>(R.id.textViewSecurityModeDescription).setText(
                            R.string.security_mode_fingerprint_not_added_in_settings
                        )
                        this@SecurityModeFragment.switchCompat?.isEnabled = false
                    }

                    // Hides the whole keypad panel and disables the switch, leaving only the
                    // explanation text.
                    SecurityModeProcess.SdkDontSupportFingerprint -> {
                        view.findViewById<MaterialButton>(R.id.buttonSetPinCode).visibility =
                            View.GONE
                        view.findViewById<MaterialButton>(R.id.buttonChangePinCode).visibility =
                            View.GONE
                        view.findViewById<RelativeLayout>(R.id.bottomRootView).visibility =
                            View.GONE
                        view.findViewById<TextView>(R.id.textViewSecurityModeDescription).visibility =
                            View.VISIBLE
                        view.findViewById<TextView>(R.id.textViewSecurityModeDescription).setText(
                            R.string.security_mode_sdk_not_supported_fingerprint
                        )
                        switchCompat?.isEnabled = false
                    }

                    SecurityModeProcess.HardwareDontSupportFingerprint -> {
                        view.findViewById<MaterialButton>(R.id.buttonSetPinCode).visibility =
                            View.GONE
                        view.findViewById<MaterialButton>(R.id.buttonChangePinCode).visibility =
                            View.GONE
                        view.findViewById<RelativeLayout>(R.id.bottomRootView).visibility =
                            View.GONE
                        view.findViewById<TextView>(R.id.textViewSecurityModeDescription).visibility =
                            View.VISIBLE
                        view.findViewById<TextView>(R.id.textViewSecurityModeDescription).setText(
                            R.string.security_mode_hardware_not_supported_fingerprint
                        )
                        switchCompat?.isEnabled = false
                    }

                    // Hides everything, including the description, and leaves the switch's enabled
                    // state as it was.
                    SecurityModeProcess.PinForFingerprintAlreadySet -> {
                        view.findViewById<MaterialButton>(R.id.buttonSetPinCode).visibility =
                            View.GONE
                        view.findViewById<MaterialButton>(R.id.buttonChangePinCode).visibility =
                            View.GONE
                        view.findViewById<RelativeLayout>(R.id.bottomRootView).visibility =
                            View.GONE
                        view.findViewById<TextView>(R.id.textViewSecurityModeDescription).visibility =
                            View.GONE
                    }

                    // Only the set button is offered, and the switch stays disabled until a PIN
                    // exists.
                    SecurityModeProcess.PinCodeDontSetYet -> {
                        view.findViewById<MaterialButton>(R.id.buttonChangePinCode).visibility =
                            View.GONE
                        view.findViewById<RelativeLayout>(R.id.bottomRootView).visibility =
                            View.GONE
                        view.findViewById<MaterialButton>(R.id.buttonSetPinCode).visibility =
                            View.VISIBLE
                        view.findViewById<TextView>(R.id.textViewSecurityModeDescription).visibility =
                            View.VISIBLE
                        view.findViewById<TextView>(R.id.textViewSecurityModeDescription).setText(
                            R.string.security_mode_pin_code_dont_set_yet
                        )
                        switchCompat?.isEnabled = false
                    }
                    // The switch becomes usable only in this state and after the menu is rebuilt;
                    // the keypad panel is left as it was.
                    SecurityModeProcess.PinCodeAlreadySet -> {
                        view.findViewById<MaterialButton>(R.id.buttonSetPinCode).visibility =
                            View.GONE
                        view.findViewById<MaterialButton>(R.id.buttonChangePinCode).visibility =
                            View.VISIBLE
                        view.findViewById<TextView>(R.id.textViewSecurityModeDescription).visibility =
                            View.VISIBLE
                        view.findViewById<TextView>(R.id.textViewSecurityModeDescription).setText(
                            R.string.security_mode_pin_code_already_set
                        )
                        switchCompat?.isEnabled = true
                    }
                    // Opens the keypad straight away with empty dots and the set-PIN prompt,
                    // without a button press.
                    SecurityModeProcess.SetPinForFingerprint -> {
                        view.findViewById<MaterialButton>(R.id.buttonSetPinCode).visibility =
                            View.GONE
                        view.findViewById<MaterialButton>(R.id.buttonChangePinCode).visibility =
                            View.GONE
                        view.findViewById<TextView>(R.id.textViewSecurityModeDescription).visibility =
                            View.GONE
                        view.findViewById<RelativeLayout>(R.id.bottomRootView).visibility =
                            View.VISIBLE
                        setDotsDefaultBackground(view)
                        view.findViewById<TextView>(R.id.textViewUnlockWithPinCode).setText(
                            R.string.security_mode_set_pin
                        )
                    }
                    else -> {
                    }
                }
            }
        }

        // Fills the single dot named by the value; together with clearDotBackground this keeps the
        // dots in step with how many digits the view model holds.
        securityModeViewModel.setDotBackground.observe(viewLifecycleOwner) { t ->
            t?.run {
                when (this) {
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
        }

        // Returns one dot to its empty outline; the clear key triggers this before the last digit
        // is removed.
        securityModeViewModel.clearDotBackground.observe(viewLifecycleOwner) { t ->
            t?.run {
                when (this) {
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
        }

        // Reacts to the view model's verdict after handlePin, shown on the keypad's prompt text.
        securityModeViewModel.numberViewType.observe(viewLifecycleOwner) { t ->
            t?.run {
                when (this) {
                    // On a wrong PIN the prompt shakes, the device vibrates and all four dots
                    // return to empty.
                    NumbersViewType.WrongPin -> {
                        val anim = AnimationUtils.loadAnimation(requireContext(), R.anim.shake)
                        view.findViewById<TextView>(R.id.textViewUnlockWithPinCode).setText(
                            R.string.security_mode_wrong_pin
                        )
                        view.findViewById<TextView>(R.id.textViewUnlockWithPinCode)
                            .startAnimation(anim)
                        securityModeViewModel.vibrate(requireContext())
                        setDotsDefaultBackground(view)
                    }
                    // The prompt switches to asking for a new PIN and the dots are emptied for the
                    // next entry.
                    NumbersViewType.PinsIsEqual -> {
                        view.findViewById<TextView>(R.id.textViewUnlockWithPinCode)?.setText(
                            R.string.security_mode_please_set_new_pin
                        )
                        setDotsDefaultBackground(view)
                    }
                    // Closes the keypad and shows the change button; invalidateOptionsMenu makes
                    // onCreateOptionsMenu run again, which builds a new switch and reloads its
                    // checked state from the preferences.
                    NumbersViewType.PinCodeSuccessfullyChanged -> {
                        view.findViewById<RelativeLayout>(R.id.bottomRootView).visibility =
                            View.GONE
                        view.findViewById<MaterialButton>(R.id.buttonSetPinCode).visibility =
                            View.GONE
                        view.findViewById<MaterialButton>(R.id.buttonChangePinCode).visibility =
                            View.VISIBLE
                        view.findViewById<TextView>(R.id.textViewSecurityModeDescription).visibility =
                            View.VISIBLE
                        view.findViewById<TextView>(R.id.textViewSecurityModeDescription).setText(
                            R.string.security_mode_pin_code_successfully_set
                        )
                        requireActivity().invalidateOptionsMenu()
                    }
                    else -> {
                    }
                }
            }
        }

        // Opens the keypad with the set-PIN prompt; only the dots are reset here, not the digits
        // held by the view model.
        view.findViewById<MaterialButton>(R.id.buttonSetPinCode).setOnClickListener {
            view.findViewById<TextView>(R.id.textViewSecurityModeDescription)?.visibility =
                View.GONE
            view.findViewById<RelativeLayout>(R.id.bottomRootView).visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.textViewUnlockWithPinCode)?.setText(
                R.string.security_mode_set_pin
            )
            setDotsDefaultBackground(view)
        }
        // Same as the set button, but the prompt asks for the current PIN first.
        view.findViewById<MaterialButton>(R.id.buttonChangePinCode).setOnClickListener {
            view.findViewById<TextView>(R.id.textViewSecurityModeDescription)?.visibility =
                View.GONE
            view.findViewById<RelativeLayout>(R.id.bottomRootView).visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.textViewUnlockWithPinCode)?.setText(
                R.string.security_mode_pleas_write_your_pin_code
            )
            setDotsDefaultBackground(view)

        }
        // The clear key has its own listener, so it never reaches onClick; the isPinNotEmpty guard
        // makes a press with no digits entered change neither the dots nor the PIN.
        view.findViewById<SecurityModeRoundView>(R.id.imageButtonClear).setOnClickListener {
            if (securityModeViewModel.isPinNotEmpty()) {
                securityModeViewModel.clearDotBackground()
                securityModeViewModel.diffPin()
            }
        }
        // Digit keys 0 to 9 are registered after the other listeners and all route to onClick.
        setCircleButtonsOnClickListeners(view)
    }

    /**
     * Runs after subscribeUI has attached the spinnerItems observer; the value it produces fills
     * the spinner.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        securityModeViewModel.initSpinnerItems()
    }

    /**
     * Each key is a SecurityModeRoundView, which onClick checks for before reading its label.
     */
    private fun setCircleButtonsOnClickListeners(view: View) {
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

    /**
     * The digit is read from the key's roundViewText label, so tapping the key labelled 5 calls
     * sumPin("5") and then setDotBackground. When checkPinMaxSize is false the digit is dropped,
     * but handlePin still runs on every click.
     */
    override fun onClick(v: View?) {
        if (v is SecurityModeRoundView) {
            if (securityModeViewModel.checkPinMaxSize()) {
                val roundText = v.findViewById<TextView>(R.id.roundViewText)
                securityModeViewModel.sumPin(roundText.text.toString())
                securityModeViewModel.setDotBackground()
            }
        }
        securityModeViewModel.handlePin()
    }

    /**
     * Resets all four dots to the empty outline; only the views change, and the PIN in the view
     * model is left as it is.
     */
    private fun setDotsDefaultBackground(view: View) {
        view.findViewById<View>(R.id.dotNum1).setBackgroundResource(R.drawable.ic_circle_stroke_bg)
        view.findViewById<View>(R.id.dotNum2).setBackgroundResource(R.drawable.ic_circle_stroke_bg)
        view.findViewById<View>(R.id.dotNum3).setBackgroundResource(R.drawable.ic_circle_stroke_bg)
        view.findViewById<View>(R.id.dotNum4).setBackgroundResource(R.drawable.ic_circle_stroke_bg)
    }
}
