// Stand-in for SoLoader (com.facebook.soloader): on Robolectric the app has no folder of native
// libraries (applicationInfo.nativeLibraryDir is null, which the real init can't take) and nothing
// native to load. Only the member the app calls.
package com.facebook.soloader

import android.content.Context
import java.io.File

object SoLoader {
    /** Where native libraries would be looked up; null where the platform gives none. */
    var soSource: File? = null
        private set

    @JvmStatic
    fun init(context: Context, nativeExopackage: Boolean) {
        soSource = context.applicationInfo.nativeLibraryDir?.let { File(it) }
    }
}
