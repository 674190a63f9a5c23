/*
 * Builds the navigation action from the download step to the install step, with no arguments. The
 * private constructor leaves only the companion factory.
 */
package com.galtario.volterman2.forceUpgrade

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.galtario.volterman2.R

class FUDownloadFragmentDirections private constructor() {
  companion object {
    fun actionDownloadToInstall(): NavDirections =
        ActionOnlyNavDirections(R.id.actionDownloadToInstall)
  }
}
