/*
 * Holds the required url argument for the tariffs screen and converts it to and from a Bundle
 * under the key "url". fromBundle throws IllegalArgumentException both when the key is absent and
 * when it maps to null, so every instance it returns has a non-null url.
 */
package com.galtario.volterman2.view.main

import android.os.Bundle
import androidx.navigation.NavArgs

data class ViewTariffsFragmentArgs(
    val url: String
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putString("url", this.url)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): ViewTariffsFragmentArgs {
            bundle.classLoader = ViewTariffsFragmentArgs::class.java.classLoader
            val __url : String?
            if (bundle.containsKey("url")) {
                // getString also returns null when the value stored under "url" is not a String,
                // so that case fails the null check below as well.
                __url = bundle.getString("url")
                if (__url == null) {
                    throw IllegalArgumentException("Argument \"url\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"url\" is missing and does not have an android:defaultValue")
            }
            return ViewTariffsFragmentArgs(url = __url)
        }
    }
}
