// Stand-in for the Kotlin Android Extensions plugin (kotlinx.android.synthetic), which can't run
// from Maven: the view accessors of layout faq_custom_view on a View, named as the XML ids.
package kotlinx.android.synthetic.main.faq_custom_view.view

import android.view.View
import android.webkit.WebView
import com.galtario.volterman2.R

val View.FAQWebView: WebView get() = findViewById(R.id.FAQWebView)
