/*
 * Builds navigation requests that leave the hotspot screen; the companion's factories are the only
 * way to create them, since the constructor is private. The tariffs action passes a url, while the
 * payment-history action passes nothing.
 */
package com.galtario.volterman2.hotspot

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.galtario.volterman2.R

class HotspotFragmentDirections private constructor() {
  public companion object {
    public fun actionHotspotToTariffs(url: String): NavDirections =
        ActionHotspotToTariffs(url)

    public fun actionHotspotToPaymentHistory(): NavDirections =
        ActionOnlyNavDirections(R.id.actionHotspotToPaymentHistory)
  }

  private data class ActionHotspotToTariffs(
    public val url: String
  ) : NavDirections {
    override fun getActionId(): Int = R.id.actionHotspotToTariffs

    override fun getArguments(): Bundle {
      val result = Bundle()
      // The receiving screen must read the same "url" key.
      result.putString("url", this.url)
      return result
    }
  }
}
