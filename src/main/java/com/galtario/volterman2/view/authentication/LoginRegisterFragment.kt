/*
 * Runs the login and registration screen by turning the view model's LiveData into UI: a progress
 * bar, which of the two forms is shown, a privacy policy dialog, alert dialogs and a dialog after
 * a successful registration. Button taps become throttled Rx streams that call into
 * LoginRegisterViewModel, which answers through those same LiveData fields. When loginSuccess
 * turns true, the Firebase instance token is fetched and sent to the server, and openApplication
 * then asks for fine location before it starts ManageDeviceActivity and finishes this activity.
 * The view model must be set in onCreate before onCreateView subscribes to it. It is started in
 * onStart and stopped in onDestroy.
 */
package com.galtario.volterman2.view.authentication

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.CheckBox
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.material.button.MaterialButton
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.jakewharton.rxbinding3.view.clicks
import com.tbruyelle.rxpermissions2.RxPermissions
import com.galtario.volterman2.R
import com.galtario.volterman2.services.VoltermanPrivateService
import com.galtario.volterman2.utils.AttrUtils
import com.galtario.volterman2.utils.LoginViewType
import com.galtario.volterman2.utils.VoltermanUtils
import com.galtario.volterman2.view.BaseFragment
import com.galtario.volterman2.view.ManageDeviceActivity
import com.galtario.volterman2.view.ManageDeviceFrom
import com.galtario.volterman2.viewmodel.authentication.LoginRegisterViewModel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.fragment_login_register.view.*
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess

/**
 * Keeps no screen state of its own besides the view model reference, so everything shown is
 * rebuilt from the LiveData it observes.
 */
class LoginRegisterFragment : BaseFragment() {

    /**
     * Assigned in onCreate, so reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var loginRegisterViewModel: LoginRegisterViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The provider is keyed on this fragment, so a configuration change returns the same view
        // model instance instead of a fresh one.
        setViewModel(ViewModelProvider(this).get(LoginRegisterViewModel::class.java))
        loginRegisterViewModel = vm()
        loginRegisterViewModel.setLifecycle(lifecycle)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_login_register, container, false)
        // Runs on every view creation; observers use viewLifecycleOwner, so those tied to a
        // destroyed view are removed with it.
        subscribeUI(view)
        return view
    }

    private fun subscribeUI(rootView: View) {
        loginRegisterViewModel.isLoading.observe(viewLifecycleOwner, Observer {
            if (it) {
                rootView.progressBar.visibility = View.VISIBLE
            } else {
                // INVISIBLE rather than GONE keeps the bar's space in the layout, so the
                // surrounding views do not shift when loading toggles.
                rootView.progressBar.visibility = View.INVISIBLE
            }
        })

        loginRegisterViewModel.loginViewType.observe(viewLifecycleOwner, Observer {
            // Each branch hides one form, shows the other and swaps the accent and plain text
            // colours on the two tab buttons, so the active tab stands out; any other value leaves
            // the views untouched.
            when (it) {
                LoginViewType.Login -> {
                    rootView.registerParentView.visibility = View.GONE
                    rootView.logInView.visibility = View.VISIBLE

                    rootView.buttonLogin.setTextColor(
                        ContextCompat.getColor(
                            requireContext(),
                            R.color.colorAccentDM
                        )
                    )

                    rootView.buttonRegister.setTextColor(
                        ContextCompat.getColor(
                            requireContext(),
                            R.color.dark_mode_text_color
                        )
                    )
                }
                LoginViewType.Register -> {
                    rootView.logInView.visibility = View.GONE
                    rootView.registerParentView.visibility = View.VISIBLE
                    rootView.buttonRegister.setTextColor(
                        ContextCompat.getColor(
                            requireContext(),
                            R.color.colorAccentDM
                        )
                    )
                    rootView.buttonLogin.setTextColor(
                        ContextCompat.getColor(
                            requireContext(),
                            R.color.dark_mode_text_color
                        )
                    )
                }

                else -> {

                }
            }
        })


        loginRegisterViewModel.showPrivacyPolicyDialog.observe(viewLifecycleOwner, Observer {
            if (it) {
                // Not cancelable, so back presses and outside taps cannot close it; the user must
                // accept or quit the app.
                val dialog = MaterialDialog(requireContext())
                    .cornerRadius(2f)
                    .customView(R.layout.privacy_policy_view)
                    .cancelable(false)
                    .show { }

                val inflatedView = dialog.getCustomView()

                val webView = inflatedView.findViewById<WebView>(R.id.privacyWebView)
                webView.settings.javaScriptEnabled = true
                // Loads a page bundled in the app's assets, with JavaScript enabled for it.
                webView.loadUrl("file:///android_asset/privacy.html")
                // The dialog's own spinner stays visible until the page reports it has finished
                // loading.
                webView.webViewClient = object : WebViewClient() {
                    override fun onPageFinished(
                        view: WebView?,
                        url: String?
                    ) {
                        super.onPageFinished(view, url)
                        inflatedView.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                    }
                }

                val checkBox = inflatedView.findViewById<CheckBox>(R.id.checkBox)
                checkBox.visibility = View.VISIBLE
                val buttonLayout = inflatedView.findViewById<LinearLayoutCompat>(R.id.buttonsLayout)
                buttonLayout.visibility = View.VISIBLE
                val acceptButton = inflatedView.findViewById<MaterialButton>(R.id.acceptButton)
                // Accept starts disabled and the checkbox gates it: checking enables it with the
                // theme accent colour, and unchecking disables it and restores the plain text
                // colour.
                acceptButton.isEnabled = false
                checkBox.setOnCheckedChangeListener { _, isChecked ->
                    if (isChecked) {
                        acceptButton.isEnabled = true
                        acceptButton.setTextColor(
                            AttrUtils.getInstance().getColorFromAttr(R.attr.colorAccent, requireContext())
                        )
                    } else {
                        acceptButton.isEnabled = false
                        inflatedView.findViewById<MaterialButton>(R.id.acceptButton)
                            .setTextColor(
                                ContextCompat.getColor(
                                    requireContext(),
                                    R.color.dark_mode_text_color
                                )
                            )
                    }
                }

                // The view model is told about the acceptance before the dialog closes.
                acceptButton.setOnClickListener {
                    loginRegisterViewModel.acceptButtonClick()
                    dialog.dismiss()
                }

                // Declining ends every activity in the task and then stops the process with status
                // 0, so the app cannot be used without accepting.
                inflatedView.findViewById<MaterialButton>(R.id.cancelButton).setOnClickListener {
                    requireActivity().finishAffinity()
                    exitProcess(0)
                }
            }
        })

        loginRegisterViewModel.alertDialogMessage.observe(viewLifecycleOwner, Observer {
            // A null value or one with show false is ignored, which is also the state this
            // observer leaves behind after showing a dialog.
            if (it == null || !it.show)
                return@Observer


            MaterialDialog(requireContext()).show {
                title(res = it.title)
                message(res = it.message)
                positiveButton(res = it.button)

                // This second positiveButton call adds the click action; tapping it calls
                // loginClick, the same call the login tab button makes.
                positiveButton {
                    loginRegisterViewModel.loginClick()
                }
                // Clearing the value as soon as the dialog is shown means a value delivered again,
                // for example after the view is recreated, hits the null check instead of opening
                // a duplicate dialog.
                loginRegisterViewModel.alertDialogMessage.value = null
            }
        })

        loginRegisterViewModel.loginSuccess.observe(viewLifecycleOwner, Observer {
            if (it) {
                // The token is fetched asynchronously, and openApplication is called in the
                // completion callback whether or not the fetch worked, so a failed fetch never
                // blocks entry to the app.
                FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener(
                    OnCompleteListener<InstanceIdResult?> { task ->
                        //If task succeeded then update token, otherwise ignored that token
                        if (task.isSuccessful) {
                            // A missing result or token skips the upload entirely.
                            task.result?.token?.let { token ->
                                var disposable: Disposable? = null
                                // Kept here, as the upload may end after this fragment is gone.
                                val activity = requireActivity()
                                disposable =
                                    VoltermanPrivateService(activity.application).sendFirebaseTokenToServer(
                                        token
                                    )
                                        .subscribe({
                                            // On success the token is stored locally; on error the
                                            // stored token is removed, so the two outcomes leave
                                            // the local copy in opposite states.
                                            VoltermanUtils.setFirebaseToken(
                                                activity,
                                                token
                                            )
                                            disposable?.dispose()
                                        }, {
                                            Log.e("VoltMessagingService", "onNewToken", it)
                                            VoltermanUtils.removeFirebaseToken(activity.applicationContext)
                                        })
                            }
                        }
                        openApplication()
                    })
            }
        })

        loginRegisterViewModel.registerSuccess.observe(
            viewLifecycleOwner,
            Observer { isSuccess ->
                if (!isSuccess)
                    return@Observer

                // noAutoDismiss plus cancelable(false) keep this dialog open until the open-email
                // button dismisses it itself.
                val dialog = MaterialDialog(requireContext())
                    .customView(R.layout.registration_success_custom_view)
                    .noAutoDismiss()
                    .cancelable(false)
                    .cornerRadius(2f)
                    .show { }

                val inflatedView = dialog.getCustomView()
                // Shows the email stored on the view model when the register button was tapped.
                inflatedView.findViewById<AppCompatTextView>(R.id.textViewEmail).text =
                    loginRegisterViewModel.email
                inflatedView.findViewById<MaterialButton>(R.id.openEmailButton)
                    .setOnClickListener {
                        // ACTION_MAIN with CATEGORY_APP_EMAIL asks for the main screen of an email
                        // app, so the user can open the confirmation message.
                        val intent = Intent(Intent.ACTION_MAIN)
                        intent.addCategory(Intent.CATEGORY_APP_EMAIL)
                        requireActivity().startActivity(intent)

                        // Clean up all texts in texviews
                        rootView.fullNameRegister.setText("")
                        rootView.emailRegister.setText("")
                        rootView.passwordRegister.setText("")
                        rootView.repeatPasswordRegister.setText("")

                        // Go to login
                        loginRegisterViewModel.loginClick()
                        dialog.dismiss()
                    }
            })

        // throttleFirst passes the first tap and drops any others for 2000 ms; taps at 0, 500 and
        // 2100 ms give two calls, at 0 and 2100. observeOn keeps the view model and navigation
        // calls on the main thread.
        compositeDisposable.addAll(
            rootView.buttonLogin.clicks().throttleFirst(2 * 1000, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread()).subscribe {
                    loginRegisterViewModel.loginClick()
                },
            rootView.buttonRegister.clicks().throttleFirst(2 * 1000, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread()).subscribe {
                    loginRegisterViewModel.registerClick()
                },
            rootView.buttonForgotPassword.clicks()
                .throttleFirst(2 * 1000, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread()).subscribe {
                    findNavController().navigate(
                        LoginRegisterFragmentDirections.actionToForgotPasswordFragment()
                    )
                },

            rootView.loginButton.clicks().throttleFirst(2 * 1000, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread()).subscribe {
                    // Beyond the throttle, taps are ignored while the view model reports loading,
                    // so a second login request cannot start while one is running.
                    if (!loginRegisterViewModel.isLoading()) {
                        loginRegisterViewModel.loginButtonClick(
                            rootView.emailAddressLogin.text.toString(),
                            view!!.passwordLogin.text.toString()
                        )
                    }
                },
            rootView.registerButton.clicks().throttleFirst(2 * 1000, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread()).subscribe {
                    if (!loginRegisterViewModel.isLoading()) {
                        // The email is stored on the view model instead of being passed as an
                        // argument; the registration success dialog reads it back from there.
                        loginRegisterViewModel.email = rootView.emailRegister.text.toString()
                        loginRegisterViewModel.registerButtonClick(
                            rootView.fullNameRegister.text.toString(),
                            rootView.passwordRegister.text.toString(),
                            rootView.repeatPasswordRegister.text.toString()
                        )
                    }
                }
        )

        // The keyboard's Done action on the password field hides the keyboard and clicks the login
        // button, which goes through the same throttled stream. Returning true consumes the
        // action, and any other action returns false so the default handling still runs.
        rootView.passwordLogin.setOnEditorActionListener { v, actionId, _ ->
            var handled = false
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                hideKeyboard(v)
                rootView.loginButton.performClick()
                handled = true
            }
            handled
        }

        // Done on the last registration field submits the form the same way the password field
        // submits login.
        rootView.repeatPasswordRegister.setOnEditorActionListener { v, actionId, _ ->
            var handled = false
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                hideKeyboard(v)
                rootView.registerButton.performClick()
                handled = true
            }
            handled
        }
    }

    private fun openApplication() {
        // The permission request is held in the view model's compositeDisposable, not the
        // fragment's.
        loginRegisterViewModel.compositeDisposable.add(
            RxPermissions(this).request(Manifest.permission.ACCESS_FINE_LOCATION).subscribe {
                // Only a granted permission opens ManageDeviceActivity, marked as coming from
                // authentication, and then finishes this activity so back does not return to
                // login.
                if (it) {
                    startActivity(
                        ManageDeviceActivity.newIntent(
                            this.requireContext(), ManageDeviceFrom.Authentication
                        )
                    )
                    // Resetting loginSuccess stops a value delivered again from rerunning the
                    // token upload and the permission request.
                    loginRegisterViewModel.loginSuccess.value = false
                    requireActivity().finish()
                } else if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    // A denied permission triggers the request again, so the app leaves this
                    // screen only once fine location is granted. A denial for good (no rationale
                    // to show) is not asked again, as the platform would answer it at once.
                    openApplication()
                }
            }
        )
    }

    override fun onStart() {
        super.onStart()
        // Called on every onStart, so the view model's start runs again each time the screen
        // becomes visible.
        loginRegisterViewModel.start()
    }

    override fun onDestroy() {
        // The view model's onStop runs before super.onDestroy, while the fragment is still fully
        // in place.
        loginRegisterViewModel.onStop()
        super.onDestroy()
    }
}
