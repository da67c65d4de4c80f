// Stand-in for the WebView renderer under Robolectric, whose own WebView shadow never reports a
// load as finished: after loadUrl it calls the client's page-started and page-finished callbacks,
// as a browser would once the page is loaded. It renders nothing. Registered for every Robolectric
// run in src/test/resources/robolectric.properties.
package com.renrelor.htmltomp4.stubs

import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView

@Implements(WebView::class)
class ShadowPageLoadingWebView : ShadowWebView() {

    @RealObject
    private lateinit var realWebView: WebView

    @Implementation
    override fun loadUrl(url: String) {
        super.loadUrl(url)
        Handler(Looper.getMainLooper()).post {
            webViewClient.onPageStarted(realWebView, url, null)
            webViewClient.onPageFinished(realWebView, url)
        }
    }
}
