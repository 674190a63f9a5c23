/*
 * Drives a login and registration screen by holding observable state: which form is shown, whether
 * login or registration succeeded, and whether the privacy-policy dialog should appear. Each
 * button handler checks its input in a fixed order and posts the first failure as a dialog model.
 * If every check passes, it calls VoltermanPublicService, adding the subscription to
 * compositeDisposable, which onStop clears. The loading indicator is shown before each call and
 * hidden in both callbacks. The email property must be assigned before registerButtonClick, which
 * reads it instead of taking it as a parameter.
 */
package com.galtario.volterman2.viewmodel.authentication

import android.app.Application
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.MutableLiveData
import com.galtario.volterman2.R
import com.galtario.volterman2.model.AccountNotActiveDialogModel
import com.galtario.volterman2.model.EmptyFieldErrorDialogModel
import com.galtario.volterman2.model.NoInternetDialogModel
import com.galtario.volterman2.services.VoltermanPublicService
import com.galtario.volterman2.utils.AccountNotActiveException
import com.galtario.volterman2.utils.LoginViewType
import com.galtario.volterman2.utils.NoInternetException
import com.galtario.volterman2.utils.Validator
import com.galtario.volterman2.utils.VoltermanException
import com.galtario.volterman2.utils.VoltermanUtils
import com.galtario.volterman2.viewmodel.LoadableViewModel

class LoginRegisterViewModel(application: Application) : LoadableViewModel(application) {
    /**
     * Being lateinit, reading this before assignment throws UninitializedPropertyAccessException,
     * and registerButtonClick reads it on its first line.
     */
    lateinit var email: String

    override fun setLifecycle(lifecycle: Lifecycle) {
        mLifecycle = lifecycle
    }

    val loginViewType: MutableLiveData<LoginViewType> by lazy { MutableLiveData<LoginViewType>() }
    val loginSuccess: MutableLiveData<Boolean> by lazy { MutableLiveData<Boolean>() }
    val registerSuccess: MutableLiveData<Boolean> by lazy { MutableLiveData<Boolean>() }
    val showPrivacyPolicyDialog: MutableLiveData<Boolean> by lazy { MutableLiveData<Boolean>() }

    /**
     * Defaults are set with setValue so observers see them as soon as they subscribe; this first
     * access also creates each lazy LiveData.
     */
    init {
        loginViewType.value = LoginViewType.Login
        loginSuccess.value = false
        registerSuccess.value = false
        showPrivacyPolicyDialog.value = false
    }

    fun loginClick() {
        // postValue hands the value to the main thread, so these click handlers can run off it; if
        // several posts land before dispatch, only the last is delivered.
        loginViewType.postValue(LoginViewType.Login)
    }

    fun registerClick() {
        loginViewType.postValue(LoginViewType.Register)
    }

    fun start() {
        val isAccepted =
            VoltermanUtils.isPrivacyPolicyAccepted(this.getApplication<Application>())
        // The dialog flag is true only when acceptance has not been stored yet.
        showPrivacyPolicyDialog.value = !isAccepted
    }

    fun onStop() {
        compositeDisposable.clear()
    }

    /**
     * This only persists acceptance; showPrivacyPolicyDialog keeps its current value until start
     * runs again.
     */
    fun acceptButtonClick() {
        VoltermanUtils.setPrivacyPolicyAcceptState(this.getApplication<Application>(), true)
    }

    private fun checkEmail(email: String): Boolean {
        return Validator.isEmailValid(email)
    }

    private fun isPasswordEmpty(password: String): Boolean {
        return password.isEmpty()
    }

    // True when the password is shorter than six characters
    private fun isPasswordTooShort(password: String): Boolean {
        return password.length < 6
    }

    /**
     * Only emptiness is checked, so a whitespace-only name passes.
     */
    private fun checkFullName(fullName: String): Boolean {
        return !fullName.isEmpty()
    }

    private fun comparePasswords(password: String, repeatPassword: String): Boolean {
        return password == repeatPassword
    }

    fun loginButtonClick(email: String, password: String) {
        // The first failing check posts its message and returns, so a click shows at most one
        // dialog; empty email plus empty password reports only the email.
        if (email.isEmpty()) {
            simpleDialogMessage.postValue(EmptyFieldErrorDialogModel(message = R.string.error_email_is_required))
            return
        }

        if (!checkEmail(email)) {
            simpleDialogMessage.postValue(EmptyFieldErrorDialogModel(message = R.string.error_auth_email_not_valid))
            return
        }

        if (isPasswordEmpty(password)) {
            simpleDialogMessage.postValue(EmptyFieldErrorDialogModel(message = R.string.error_auth_password_is_required))
            return
        }

        // Both the success and the error callback call hideLoading, so every showLoading here is
        // paired.
        showLoading()
        compositeDisposable.add(
            VoltermanPublicService(this.getApplication<Application>())
                .login(email, password)
                .subscribe(
                    { response ->
                        loginSuccess.postValue(true)
                        // The response body is ignored; observers learn of success only through
                        // the flag.
                        hideLoading()
                    }, { error ->
                        if (error is VoltermanException) {
                            // Errors that are not VoltermanException post no dialog and only hide
                            // the loading indicator; account-not-active goes to
                            // alertDialogMessage, unlike the other cases.
                            when (error) {
                                is NoInternetException -> simpleDialogMessage.postValue(
                                    NoInternetDialogModel()
                                )
                                is AccountNotActiveException -> alertDialogMessage.postValue(
                                    AccountNotActiveDialogModel()
                                )
                                else -> simpleDialogMessage.postValue(
                                    EmptyFieldErrorDialogModel(
                                        message = error.messageId
                                    )
                                )
                            }
                        }
                        hideLoading()
                    })
        )
    }

    fun registerButtonClick(fullName: String, password: String, repeatPassword: String) {
        // Email emptiness is checked before the full name but email format after it, so an empty
        // name with a malformed email reports the missing name.
        if (email.isEmpty()) {
            simpleDialogMessage.postValue(EmptyFieldErrorDialogModel(message = R.string.error_email_is_required))
            return
        }

        if (!checkFullName(fullName)) {
            simpleDialogMessage.postValue(EmptyFieldErrorDialogModel(message = R.string.error_auth_full_name_is_required))
            return
        }

        if (!checkEmail(email)) {
            simpleDialogMessage.postValue(EmptyFieldErrorDialogModel(message = R.string.error_auth_email_not_valid))
            return
        }

        if (isPasswordEmpty(password)) {
            simpleDialogMessage.postValue(EmptyFieldErrorDialogModel(message = R.string.error_auth_password_is_required))
            return
        }

        // For example, "abc12" has length 5 and stops here with the length message.
        if (isPasswordTooShort(password)) {
            simpleDialogMessage.postValue(EmptyFieldErrorDialogModel(message = R.string.error_auth_password_length))
            return
        }

        if (isPasswordEmpty(repeatPassword)) {
            simpleDialogMessage.postValue(EmptyFieldErrorDialogModel(message = R.string.error_auth_repeat_password_is_required))
            return
        }

        // The repeat is length-checked before comparison, so "abcdef" against "abc" reports the
        // repeat's length, not a mismatch.
        if (isPasswordTooShort(repeatPassword)) {
            simpleDialogMessage.postValue(EmptyFieldErrorDialogModel(message = R.string.error_auth_repeat_password_length))
            return
        }

        // Reached only when both passwords are at least six characters long.
        if (!comparePasswords(password, repeatPassword)) {
            simpleDialogMessage.postValue(EmptyFieldErrorDialogModel(message = R.string.error_auth_password_must_be_equal))
            return
        }

        showLoading()
        compositeDisposable.add(
            VoltermanPublicService(this.getApplication<Application>())
                .register(fullName, email, password)
                .subscribe(
                    { response ->
                        registerSuccess.postValue(true)
                        hideLoading()
                    }, { error ->
                        if (error is VoltermanException) {
                            // Only NoInternetException gets its own dialog here; every other
                            // VoltermanException shows its messageId, with no separate
                            // account-not-active branch as login has.
                            when (error) {
                                is NoInternetException -> simpleDialogMessage.postValue(
                                    NoInternetDialogModel()
                                )
                                else -> simpleDialogMessage.postValue(
                                    EmptyFieldErrorDialogModel(
                                        message = error.messageId
                                    )
                                )
                            }
                        }
                        hideLoading()
                    })
        )
    }
}
