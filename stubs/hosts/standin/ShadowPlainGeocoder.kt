// Robolectric's part of the phone, for runs and tests: the platform geocoder asks a server that
// isn't here, and Robolectric's own shadow answers nothing. This one names each place by its
// coordinates. Registered in robolectric.properties.
package standin

import android.location.Address
import android.location.Geocoder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.Locale

@Implements(Geocoder::class)
class ShadowPlainGeocoder {

    @Implementation
    protected fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> =
        listOf(Address(Locale.getDefault()).apply {
            this.latitude = latitude
            this.longitude = longitude
            setAddressLine(0, String.format(Locale.US, "%.5f, %.5f", latitude, longitude))
        }).take(maxResults)

    companion object {
        @JvmStatic
        @Implementation
        protected fun isPresent() = true
    }
}
