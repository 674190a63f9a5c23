/*
 * Provides the navigation action from login/register to the forgot-password screen.
 * ActionOnlyNavDirections carries just the action id and no arguments.
 */
package com.galtario.volterman2.view.authentication

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.galtario.volterman2.R

class LoginRegisterFragmentDirections private constructor() {
    companion object {
        fun actionToForgotPasswordFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.actionToForgotPasswordFragment)
    }
}
