package com.galtario.volterman2.hotspot

import android.webkit.WebView
import android.widget.TextView
import android.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.galtario.volterman2.HelpWrapper
import com.galtario.volterman2.R
import com.galtario.volterman2.VoltermanRepository
import com.galtario.volterman2.model.Euro
import com.galtario.volterman2.utils.HintType
import com.galtario.volterman2.utils.VoltermanUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.AppTest
import standin.Wallet
import java.math.BigDecimal
import java.util.TimeZone

/** The hotspot page, its tariffs and payment history, from the launcher with "My Wallet". */
class HotspotTest : AppTest() {
    private lateinit var wallet: Wallet
    private val zone: TimeZone = TimeZone.getDefault()

    @After
    fun closeWallet() {
        wallet.close()
        TimeZone.setDefault(zone)
    }

    /** Lets the app run until [done] holds (at most 30 s). */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            assertTrue("timed out on " + host.screen(), System.currentTimeMillis() < end)
            host.settle(200)
        }
    }

    /** Logs in, connects to "My Wallet" and opens its hotspot page, skipping its hint. */
    private fun openHotspot(before: () -> Unit = {}) {
        wallet = Wallet(RuntimeEnvironment.getApplication(), "5A:1D:0C:3E:7B:42", "5a1d0c3e-7b42-4f0e-9c61-2d8e4b7a9f10").install()
        // The dashboard's tours were skipped before.
        HelpWrapper.setHintState(RuntimeEnvironment.getApplication(), HintType.Dashboard, HintType.DashboardWallet)
        boot()
        logIn()
        // The location request may come after the log-in's answer.
        waitFor { host.permission(true); host.find("My Wallet") != null }
        host.tap("My Wallet")
        // The link may be up while the connection screen still shows: the dashboard comes next.
        waitFor { host.find("wifiHotspot") != null && wallet.linked && VoltermanRepository.getInstance().isConnected() }
        before()
        host.tap("wifiHotspot")
        waitFor { host.find("wifiHotspotSkipButton") != null }
        host.tap("wifiHotspotSkipButton")
        waitFor { !text("exchangeResult").isNullOrEmpty() }
    }

    private fun text(id: String) = (host.find(id) as? TextView)?.text?.toString()

    /** The texts of [id] in each row of the list [list], as its adapter binds them. */
    private fun rows(list: String, id: Int) = (host.find(list) as RecyclerView).let { r ->
        val adapter = r.adapter!!
        (0 until adapter.itemCount).map { i ->
            adapter.createViewHolder(r, adapter.getItemViewType(i)).also { adapter.bindViewHolder(it, i) }
                .itemView.findViewById<TextView>(id).text.toString()
        }
    }

    private fun spinnerShown() = host.find("progressBar") != null

    /** Taps "Activate bundle" (again once its 2 s double-tap guard has passed) and confirms. */
    private fun activate(): String? {
        waitFor { host.tap("activateButton"); host.find("Activate") != null }
        host.tap("Activate")
        waitFor { host.find("md_text_message") != null }
        return text("md_text_message").also { host.tap("md_button_positive") }
    }

    private fun webUrl() = shadowOf(host.find("tariffsWebView") as WebView).lastLoadedUrl

    @Test
    fun hotspotPageTogglesListsClientsRenamesAndBuysABundle() {
        val bindings = { shadowOf(host.app).boundServiceConnections.count { it.javaClass.name.contains("HotspotViewModel") } }
        openHotspot()
        assertEquals(1, bindings())
        assertEquals("Balance: 25.5", text("balance"))
        assertEquals(" ~ 1638375.00 US Dollar", text("exchangeResult"))

        host.tap("bottomIcon")
        waitFor { text("connectedDevicesLabel") == "No connected devices" }
        assertTrue(wallet.hotspot)
        // The page polls the wallet's clients while the hotspot is on.
        wallet.clients += listOf("3C:22:FB:10:20:30", "A4:83:E7:00:11:22")
        waitFor { text("connectedDevicesLabel") == "Connected devices" }
        assertEquals(listOf("3C:22:FB:10:20:30", "A4:83:E7:00:11:22"), rows("connectedDevices", R.id.textViewMacAddress))

        // A name under 3 characters stays in the dialog with its error; the wallet keeps its name.
        host.tap("Change Wi-Fi name")
        host.type("editTextNewName", "ab")
        host.tap("Save")
        assertEquals("The name must have at least 3 characters.", (host.find("editTextNewName") as TextView).error?.toString())
        assertEquals("Volterman", wallet.hotspotName)
        host.type("editTextNewName", "Anna's Wi-Fi")
        host.tap("Save")
        assertNull(host.find("editTextNewName"))
        waitFor { wallet.hotspotName == "Anna's Wi-Fi" }

        // A new password under 8 characters is refused, a right one is sent.
        host.tap("Change hotspot password")
        host.type("editTextCurrentPassword", "volterman1")
        host.type("editTextNewPassword", "short")
        host.type("editTextRepeatPassword", "short")
        host.tap("md_button_positive")
        assertEquals("The password must have 8 to 32 characters", (host.find("editTextNewPassword") as TextView).error?.toString())
        assertEquals("volterman1", wallet.hotspotPassword)
        host.type("editTextNewPassword", "longenough9")
        host.type("editTextRepeatPassword", "longenough9")
        host.tap("md_button_positive")
        assertNull(host.find("editTextNewPassword"))
        waitFor { wallet.hotspotPassword == "longenough9" }
        // The page reloads both from the wallet.
        waitFor { VoltermanRepository.getInstance().hotspotInfo.value?.password == "longenough9" }
        host.settle()
        host.tap("infoView")
        assertEquals("Wi-Fi name: Anna's Wi-Fi", text("textView2"))
        assertEquals("Password: longenough9", text("textView3"))
        host.tap("buttonGotIt")

        // Without a bundle the page offers one; bought, the balance and the bundle are reloaded.
        assertEquals("", text("internetBalance"))
        assertEquals("The bundle has been activated.", activate())
        waitFor { text("exchangeResult") == " ~ 995875.00 US Dollar" }
        assertEquals("Balance: 15.5", text("balance"))
        assertTrue(text("internetBalance")!!.startsWith("1 GB of 1 GB left, valid until " + wallet.bundle!!.date))
        assertNull(host.find("activateButton"))

        // Off: the loading state ends with the wallet's reply 61.
        host.tap("bottomIcon")
        waitFor { text("textViewWiFiState") == "The Wi-Fi hotspot is off" }
        assertFalse(wallet.hotspot)
        assertFalse(spinnerShown())

        host.back()
        assertEquals(0, bindings())
    }

    @Test
    fun bundleRepliesShowTheirMessagesAndEndTheLoading() {
        openHotspot { wallet.balance = BigDecimal("4") }
        assertEquals("Your balance is not enough to activate the bundle.", activate())
        assertFalse(spinnerShown())
        wallet.bundleReply = "103"
        assertEquals("The bundle could not be activated.", activate())
        wallet.bundleReply = "500"
        assertEquals("An unknown error occurred while activating the bundle.", activate())
        assertFalse(spinnerShown())
        // A bundle bought elsewhere since the page loaded.
        wallet.bundleReply = null
        wallet.bundle = Wallet.Bundle(1024, "01.02.2027", 2048)
        assertEquals("A bundle is already active.", activate())
        assertFalse(spinnerShown())
        // A reply nobody asked for shows nothing.
        wallet.send("23:100")
        host.settle(500)
        assertNull(host.find("md_text_message"))
    }

    @Test
    fun bundleLeftAndBalanceInTheChosenCurrency() {
        openHotspot {
            wallet.bundle = Wallet.Bundle(512 * 1024, "01.02.2027", 1024 * 1024)
            VoltermanUtils.setCurrentCurrency(Euro(), host.app)
        }
        assertEquals("Balance: 25.5", text("balance"))
        assertEquals(" ~ 1507317.75 Euro", text("exchangeResult"))
        assertEquals("512 MB of 1 GB left, valid until 01.02.2027", text("internetBalance"))
        assertNull(host.find("activateButton"))
        host.tap("creditButton")
        assertTrue(webUrl().endsWith("&currency=Euro"))

        // A zero balance is shown as 0 in the currency.
        wallet.balance = BigDecimal.ZERO
        host.back()
        host.back()
        host.tap("wifiHotspot")
        waitFor { !text("exchangeResult").isNullOrEmpty() }
        assertEquals("Balance: 0", text("balance"))
        assertEquals(" ~ 0 Euro", text("exchangeResult"))
    }

    @Test
    fun tariffsPageAndPaymentHistoryInLocalTime() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"))
        openHotspot()
        val token = VoltermanUtils.getAccessToken(host.app)
        // A double tap opens the tariffs page once.
        host.find("creditButton")!!.run { performClick(); performClick() }
        host.settle()
        assertTrue(host.find("Tariffs") != null)
        assertEquals("https://my.provider.example/public/tariffs?deviceId=d-100&token=$token&currency=US Dollar", webUrl())
        assertFalse(spinnerShown())
        host.back()
        assertTrue(host.find("creditButton") != null)
        // The skipped hint stays away.
        assertNull(host.find("wifiHotspotSkipButton"))
        host.tap("activateButton")
        host.tap("View tariffs")
        assertEquals("https://my.provider.example/public/tariffs/special?deviceId=d-100&token=$token&currency=US Dollar", webUrl())
        host.back()

        // Anna's payments, newest first, on the phone's day and time; the one in currency 840 is hidden.
        host.tap("Payment history")
        waitFor { (host.find("recyclerViewPaymentHistory") as? RecyclerView)?.adapter != null }
        assertEquals(listOf("Travel Wallet", "My Wallet"), rows("recyclerViewPaymentHistory", R.id.textViewDeviceName))
        assertEquals(listOf("13 April 2024 01:40:00", "01 March 2024 19:15:00"),
            rows("recyclerViewPaymentHistory", R.id.textViewPaymentDate))
        assertEquals(listOf("25", "10"), rows("recyclerViewPaymentHistory", R.id.textViewAmount))
        assertEquals(listOf("826", "978"), rows("recyclerViewPaymentHistory", R.id.textViewCurrency))
        assertFalse(spinnerShown())
    }

    @Test
    fun paymentHistoryRefusedByTheServerEndsTheLoading() {
        openHotspot()
        // The server no longer knows the session.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("User.AccessToken", "expired").commit()
        host.tap("Payment history")
        host.settle(1000)
        assertNull((host.find("recyclerViewPaymentHistory") as RecyclerView).adapter)
        assertFalse(spinnerShown())
    }
}
