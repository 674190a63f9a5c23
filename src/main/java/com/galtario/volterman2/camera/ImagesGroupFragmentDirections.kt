/*
 * Builds the navigation action from the images screen to the gallery. The companion factory wraps
 * dataType and an ImagesModel in a private NavDirections, whose action id and argument bundle the
 * navigation library reads when the action is used.
 */
package com.galtario.volterman2.camera

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavDirections
import com.galtario.volterman2.R
import com.galtario.volterman2.model.ImagesModel
import java.io.Serializable

class ImagesGroupFragmentDirections private constructor() {
  private data class ActionImagesToGallery(
    val dataType: String,
    val images: ImagesModel
  ) : NavDirections {
    override fun getActionId(): Int = R.id.actionImagesToGallery

    override fun getArguments(): Bundle {
      var result = Bundle()
      result.putString("dataType", this.dataType)
      // The model is stored under "images" as Parcelable if its class implements that interface,
      // otherwise as Serializable. A class with neither throws UnsupportedOperationException when
      // the arguments are built.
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
  }

  companion object {
    fun actionImagesToGallery(dataType: String, images: ImagesModel): NavDirections =
        ActionImagesToGallery(dataType, images)
  }
}
