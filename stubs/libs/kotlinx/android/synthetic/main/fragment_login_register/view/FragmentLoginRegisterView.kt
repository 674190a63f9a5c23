// Stand-in for the Kotlin Android Extensions plugin (kotlinx.android.synthetic), which can't run
// from Maven: the view accessors it would make for the ids of layout fragment_login_register.
package kotlinx.android.synthetic.main.fragment_login_register.view

import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import com.google.android.material.button.MaterialButton
import com.galtario.volterman2.R

val View.progressBar: ProgressBar get() = findViewById(R.id.progressBar)
val View.logInView: LinearLayout get() = findViewById(R.id.logInView)
val View.registerParentView: LinearLayout get() = findViewById(R.id.registerParentView)
val View.buttonLogin: TextView get() = findViewById(R.id.buttonLogin)
val View.buttonRegister: TextView get() = findViewById(R.id.buttonRegister)
val View.buttonForgotPassword: TextView get() = findViewById(R.id.buttonForgotPassword)
val View.loginButton: MaterialButton get() = findViewById(R.id.loginButton)
val View.registerButton: MaterialButton get() = findViewById(R.id.registerButton)
val View.emailAddressLogin: AppCompatEditText get() = findViewById(R.id.emailAddressLogin)
val View.passwordLogin: AppCompatEditText get() = findViewById(R.id.passwordLogin)
val View.fullNameRegister: AppCompatEditText get() = findViewById(R.id.fullNameRegister)
val View.emailRegister: AppCompatEditText get() = findViewById(R.id.emailRegister)
val View.passwordRegister: AppCompatEditText get() = findViewById(R.id.passwordRegister)
val View.repeatPasswordRegister: AppCompatEditText get() = findViewById(R.id.repeatPasswordRegister)
