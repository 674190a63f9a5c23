/*
 * Moves the two gallery navigation arguments, a data type string and an ImagesModel, into and out
 * of a Bundle. toBundle writes them under the keys "dataType" and "images", and fromBundle reads
 * the same keys back, so the two methods must stay in step. fromBundle throws
 * IllegalArgumentException when either key is absent or holds null.
 */
package com.galtario.volterman2.camera

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import com.galtario.volterman2.model.ImagesModel
import java.io.Serializable

data class GalleryFragmentArgs(
  val dataType: String,
  val images: ImagesModel
) : NavArgs {
  fun toBundle(): Bundle {
    val result = Bundle()
    result.putString("dataType", this.dataType)
    // Parcelable is checked first, so a type implementing both interfaces is stored as a
    // Parcelable; if it implements neither, UnsupportedOperationException is thrown and no bundle
    // is returned.
    if (Parcelable::class.java.isAssignableFrom(ImagesModel::class.java)) {
      result.putParcelable("images", this.images as Parcelable)
    } else if (Serializable::class.java.isAssignableFrom(ImagesModel::class.java)) {
      result.putSerializable("images", this.images as Serializable)
    } else {
      throw UnsupportedOperationException(ImagesModel::class.java.name +
          " must implement Parcelable or Serializable or must be an Enum.")
    }
    return result
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): GalleryFragmentArgs {
      // The class loader is set before any read so that the ImagesModel class can be resolved when
      // the bundle unmarshals its value.
      bundle.classLoader = GalleryFragmentArgs::class.java.classLoader
      val __dataType : String?
      if (bundle.containsKey("dataType")) {
        __dataType = bundle.getString("dataType")
        if (__dataType == null) {
          throw IllegalArgumentException("Argument \"dataType\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"dataType\" is missing and does not have an android:defaultValue")
      }
      val __images : ImagesModel?
      if (bundle.containsKey("images")) {
        if (Parcelable::class.java.isAssignableFrom(ImagesModel::class.java) || Serializable::class.java.isAssignableFrom(ImagesModel::class.java)) {
          // The stored value is cast directly, so a value of another type under "images" fails
          // with ClassCastException rather than with the IllegalArgumentException below.
          __images = bundle.get("images") as ImagesModel?
        } else {
          throw UnsupportedOperationException(ImagesModel::class.java.name + " must implement Parcelable or Serializable or must be an Enum.")
        }
        if (__images == null) {
          throw IllegalArgumentException("Argument \"images\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"images\" is missing and does not have an android:defaultValue")
      }
      return GalleryFragmentArgs(__dataType, __images)
    }
  }
}
