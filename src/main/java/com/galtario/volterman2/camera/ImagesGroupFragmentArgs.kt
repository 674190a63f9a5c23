/*
 * Carries one downloadImages flag through navigation: toBundle writes it under the key
 * "downloadImages" and fromBundle reads it back into a new instance.
 */
package com.galtario.volterman2.camera

import android.os.Bundle
import androidx.navigation.NavArgs

data class ImagesGroupFragmentArgs(
    val downloadImages: Boolean = false
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putBoolean("downloadImages", this.downloadImages)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): ImagesGroupFragmentArgs {
            bundle.setClassLoader(ImagesGroupFragmentArgs::class.java.getClassLoader())
            val __downloadImages : Boolean
            // A missing key falls back to false, the same as the constructor default.
            if (bundle.containsKey("downloadImages")) {
                __downloadImages = bundle.getBoolean("downloadImages")
            } else {
                __downloadImages = false
            }
            return ImagesGroupFragmentArgs(__downloadImages)
        }
    }
}
