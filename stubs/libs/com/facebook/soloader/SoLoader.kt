// Stand-in for SoLoader (com.facebook.soloader): on Robolectric the app has no folder of native
// libraries (applicationInfo.nativeLibraryDir is null, which the real init can't take) and nothing
// native to load. Only the member the app calls.
package com.facebook.soloader

import android.content.Context

object SoLoader {
    @JvmStatic
    fun init(context: Context, nativeExopackage: Boolean) {
    }
}
