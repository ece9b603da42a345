package io.cloudx.sdk.internal.renderer

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Keeps the ad's WebView on its markup: every navigation is handed to [linkHandler], which opens
 * the link outside the app.
 */
internal class LinkOpeningWebViewClient(private val linkHandler: ExternalLinkHandler) : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        linkHandler(request.url.toString())
        return true
    }
}
