/*
 * Shows the forgot-password form and hands the entered email address to
 * ForgotPasswordViewModel.resetPassword. The view model's isLoading and alertDialogMessage
 * LiveData drive the progress bar and a result dialog. The dialog's button leads back to the
 * login/register screen. The send button and the keyboard's Done action share one throttled click
 * stream.
 */
package com.galtario.volterman2.view.authentication

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatEditText
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.button.MaterialButton
import com.jakewharton.rxbinding3.view.clicks
import com.galtario.volterman2.R
import com.galtario.volterman2.view.BaseFragment
import com.galtario.volterman2.viewmodel.authentication.ForgotPasswordViewModel
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit

class ForgotPasswordFragment : BaseFragment() {

    private lateinit var forgotPasswordViewModel: ForgotPasswordViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Hands the view model to BaseFragment, then fills the typed field from vm().
        this.setViewModel(ViewModelProvider(this)[ForgotPasswordViewModel::class.java])
        forgotPasswordViewModel = vm()

        forgotPasswordViewModel.setLifecycle(lifecycle)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_forgot_password, container, false)

        subscribeUI(view)
        return view
    }

    private fun subscribeUI(view: View) {
        // INVISIBLE, rather than GONE, keeps the progress bar's space in the layout.
        forgotPasswordViewModel.isLoading.observe(viewLifecycleOwner, {

            if (it)
                view.findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
            else
                view.findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE
        })

        forgotPasswordViewModel.alertDialogMessage.observe(viewLifecycleOwner, {
            // A null value, or one with show false, is ignored. After the dialog is shown the
            // value is cleared, so that a recreated view, which receives the latest LiveData
            // value, does not show the same dialog again.
            if (it?.show == true) {
                MaterialDialog(requireContext()).show {
                    title(res = it.title)
                    message(res = it.message)
                    cornerRadius(literalDp = 2f)
                    positiveButton(res = it.button)
                    // This second positiveButton call attaches the click handler; the earlier call
                    // only sets the button text.
                    positiveButton {
                        findNavController().navigate(ForgotPasswordFragmentDirections.actionForgotPasswordToLoginRegister())
                    }
                }
                forgotPasswordViewModel.alertDialogMessage.value = null
            }
        })

        // throttleFirst passes the first click and drops any others within the next 2000 ms. For
        // example, clicks at 0, 500 and 2100 ms reach resetPassword twice. The email text is read
        // at click time.
        compositeDisposable.add(view.findViewById<MaterialButton>(R.id.sendButton)
            .clicks()
            .throttleFirst(2000, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                forgotPasswordViewModel.resetPassword(view.findViewById<AppCompatEditText>(R.id.emailAddress).text.toString())
            }
        )

        // performClick feeds the same click stream, so Done is throttled together with button
        // taps. Any other action returns false and gets the default handling.
        view.findViewById<AppCompatEditText>(R.id.emailAddress).setOnEditorActionListener { v, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_DONE -> {
                    hideKeyboard(v)
                    view.findViewById<MaterialButton>(R.id.sendButton).performClick()
                    return@setOnEditorActionListener true
                }
            }
            false
        }
    }
}
