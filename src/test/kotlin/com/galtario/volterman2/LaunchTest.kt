package com.galtario.volterman2

import com.galtario.volterman2.view.AuthenticationActivity
import com.galtario.volterman2.view.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import standin.AppTest

class LaunchTest : AppTest() {
    @Test
    fun launcherStartsSplashWithTheApplication() {
        boot()
        assertTrue(host.app is VoltermanApplication)
        assertEquals(SplashActivity::class.java, host.started.first())
        // The splash passes the update check and sends a logged-out user to log in.
        assertTrue(host.top is AuthenticationActivity)
    }
}
