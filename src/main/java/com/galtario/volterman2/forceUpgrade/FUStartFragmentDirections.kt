/*
 * Builds the navigation action from the start screen to the download step.
 */
package com.galtario.volterman2.forceUpgrade

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.galtario.volterman2.R

class FUStartFragmentDirections private constructor() {
  companion object {
    /**
     * Carries only the action id and no arguments.
     */
    fun actionStartToDownload(): NavDirections = ActionOnlyNavDirections(
        R.id.actionStartToDownload)
  }
}
