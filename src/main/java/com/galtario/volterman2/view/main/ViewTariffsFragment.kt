/*
 * Displays a tariffs web page whose address comes from ViewTariffsViewModel. onCreate passes the
 * fragment's lifecycle and arguments to the view model. onActivityCreated turns on JavaScript,
 * installs a WebViewClient that hides the progress bar when a page finishes loading, and loads
 * each URL emitted by pageUrl. The home button steps back through the WebView's history while
 * there is history to go back to. onPause stops any load in progress. Each step finds the WebView
 * by id in the current view instead of keeping a reference to it.
 */
package com.galtario.volterman2.view.main

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.galtario.volterman2.R
import com.galtario.volterman2.view.BaseFragment
import com.galtario.volterman2.viewmodel.main.ViewTariffsViewModel

class ViewTariffsFragment : BaseFragment() {
    private lateinit var viewTariffsViewModel: ViewTariffsViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call the fragment receives no onOptionsItemSelected callbacks, including
        // the one for the home button.
        setHasOptionsMenu(true)
        setViewModel(ViewModelProvider(this).get(ViewTariffsViewModel::class.java))
        viewTariffsViewModel = vm()
        viewTariffsViewModel.setLifecycle(lifecycle)
        viewTariffsViewModel.handleArguments(arguments)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home && (view?.findViewById<WebView>(R.id.tariffsWebView)
                ?: throw NullPointerException()).canGoBack()
        ) {
            requireView().findViewById<WebView>(R.id.tariffsWebView).goBack()
            return true
        }
        // Reached for any other item, or for home when the WebView has no earlier page, so the
        // default back navigation applies.
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_view_tariffs, container, false)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val webSetupDeviceDetailsPage = requireView().findViewById<WebView>(R.id.tariffsWebView)
        val webSettings: WebSettings = webSetupDeviceDetailsPage.settings
        webSettings.javaScriptEnabled = true
        requireView().findViewById<WebView>(R.id.tariffsWebView).webViewClient =
            object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String) {
                    super.onPageFinished(view, url)

                    // Inside the WebViewClient, "view" means the WebView parameter, so the
                    // qualified name is needed to reach the fragment's root view. The safe calls
                    // do nothing if that view or the progress bar is gone.
                    this@ViewTariffsFragment.view?.findViewById<ProgressBar>(R.id.tariffProgressbar)?.visibility = View.GONE
                }
            }
        // The observer is bound to the view lifecycle. Each URL emitted replaces the current page
        // in the WebView.
        viewTariffsViewModel.pageUrl.observe(
            viewLifecycleOwner,
            Observer { url ->
                requireView().findViewById<WebView>(R.id.tariffsWebView).loadUrl(url)
            })
    }

    override fun onPause() {
        // Stops the page that is loading before the fragment goes into the paused state.
        requireView().findViewById<WebView>(R.id.tariffsWebView).stopLoading()
        super.onPause()
    }
}
