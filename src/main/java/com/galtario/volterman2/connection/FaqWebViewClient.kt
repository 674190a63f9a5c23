package com.galtario.volterman2.connection

import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import com.galtario.volterman2.R

/**
 * Built per dialog, since it shows the WebView inside that dialog's custom view.
 */
internal class FaqWebViewClient(private val customView: View) : WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        // Reveal the page once it has loaded
        customView.findViewById<WebView>(R.id.FAQWebView).visibility = View.VISIBLE
    }
}
