// Robolectric's part of the phone, for runs and tests: Network.openConnection resolves host names through
// a hidden Android call the JVM lacks (NoSuchMethodError under Robolectric); this shadow opens the
// connection with the JVM, as every network here is the machine's own. Registered in
// robolectric.properties.
package standin

import android.net.Network
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork
import java.net.Proxy
import java.net.URL
import java.net.URLConnection

@Implements(Network::class)
class ShadowJvmNetwork : ShadowNetwork() {

    @Implementation
    protected fun openConnection(url: URL): URLConnection = url.openConnection()

    @Implementation
    protected fun openConnection(url: URL, proxy: Proxy): URLConnection = url.openConnection(proxy)
}
