// Stand-in for Play Core's AppUpdateManagerFactory (com.google.android.play:core): the real one asks
// the Play Store, which this host does not have, so its update check fails and no success listener
// runs. This class replaces the AAR's class of the same name on the class path; create() hands out
// the app's one FakeAppUpdateManager (the AAR's own), which answers the update check with "no update
// available" until the start offers a version code above the installed one.
package com.google.android.play.core.appupdate

import android.content.Context
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager

object AppUpdateManagerFactory {
    private var manager: FakeAppUpdateManager? = null

    @JvmStatic
    fun create(context: Context): AppUpdateManager =
        manager ?: FakeAppUpdateManager(context.applicationContext).also { manager = it }
}
