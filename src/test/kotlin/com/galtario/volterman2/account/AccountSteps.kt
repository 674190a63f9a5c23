package com.galtario.volterman2.account

import com.galtario.volterman2.R
import com.galtario.volterman2.view.ManageDeviceActivity
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import standin.AppTest

/** What a user does on the way to this area's screens, waiting as long as a slow machine needs. */
abstract class AccountSteps : AppTest() {

    fun text(res: Int) = host.app.getString(res)

    fun shows(res: Int) = host.screen().contains(text(res))

    /** Lets the app run until [done] (a slow machine may take a while). */
    fun until(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!done()) {
            if (System.currentTimeMillis() > end) fail("not reached: $what\n${host.screen()}")
            host.settle(100)
        }
    }

    /** Waits for the dialog with [res] and closes it with its OK button. */
    fun dialog(res: Int) {
        until(text(res)) { shows(res) }
        assertTrue(host.tap(text(R.string.dialog_button_ok)))
    }

    fun asksPermission() = host.outside.any { it.second.action == "android.content.pm.action.REQUEST_PERMISSIONS" }

    /** Logs in through the login screen (policy accepted before) and allows location. */
    fun signIn(email: String = "anna@example.com", password: String = "secret12") {
        host.type("emailAddressLogin", email)
        host.type("passwordLogin", password)
        host.tap("loginButton")
        until("location request") { asksPermission() }
        host.permission(true)
        until("device list") { host.top is ManageDeviceActivity }
    }

    fun acceptPolicy() {
        host.tap("checkBox")
        host.tap("acceptButton")
    }

    /** The buttons take one tap in 2 s. */
    fun tapAgain(id: String) {
        host.settle(2000)
        host.tap(id)
        host.settle(500)
    }

}
