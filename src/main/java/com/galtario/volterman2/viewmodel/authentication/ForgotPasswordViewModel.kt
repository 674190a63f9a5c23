/*
 * Validates an email address and asks the public service to send a password reset. Every outcome
 * is reported through the inherited dialog live data. Empty or malformed input posts an error
 * dialog and makes no request. Otherwise the loading indicator is shown around the call, and
 * success posts a confirmation alert.
 */
package com.galtario.volterman2.viewmodel.authentication

import android.annotation.SuppressLint
import android.app.Application
import androidx.lifecycle.Lifecycle
import com.galtario.volterman2.R
import com.galtario.volterman2.model.AccountNotExistsDialogModel
import com.galtario.volterman2.model.EmptyFieldErrorDialogModel
import com.galtario.volterman2.model.NoInternetDialogModel
import com.galtario.volterman2.model.PasswordResetedDialogModel
import com.galtario.volterman2.services.VoltermanPublicService
import com.galtario.volterman2.utils.NoInternetException
import com.galtario.volterman2.utils.ResourceNotFoundException
import com.galtario.volterman2.utils.Validator
import com.galtario.volterman2.utils.VoltermanException
import com.galtario.volterman2.viewmodel.LoadableViewModel

class ForgotPasswordViewModel(application: Application) : LoadableViewModel(application) {

    override fun setLifecycle(lifecycle: Lifecycle) {
        mLifecycle = lifecycle
    }

    @SuppressLint("CheckResult")
    fun resetPassword(email: String) {
        // Emptiness is checked before format, so a blank field gets the "required" message rather
        // than "not valid".
        if (email.isEmpty()) {
            simpleDialogMessage.postValue(EmptyFieldErrorDialogModel(message = R.string.error_email_is_required))
            return
        }

        if (!Validator.isEmailValid(email)) {
            simpleDialogMessage.postValue(EmptyFieldErrorDialogModel(message = R.string.error_auth_email_not_valid))
            return
        }

        // Both the success and error handlers end with hideLoading, so the indicator clears
        // whatever the result.
        showLoading()
        compositeDisposable.add(
            VoltermanPublicService(getApplication()).resetPassword(email)
                .subscribe({
                    alertDialogMessage.postValue(PasswordResetedDialogModel())
                    hideLoading()
                }, {
                    // Only NoInternetException and ResourceNotFoundException map to dialogs. Any
                    // other error just hides the loading indicator and posts no message.
                    if (it is VoltermanException) {
                        if (it is NoInternetException) {
                            simpleDialogMessage.postValue(NoInternetDialogModel())
                        } else if (it is ResourceNotFoundException) {
                            simpleDialogMessage.postValue(AccountNotExistsDialogModel())
                        }
                    }
                    hideLoading()
                })
        )
    }

}
