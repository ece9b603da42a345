/*
 * WebView on the application context whose destroy first detaches it from its parent and removes
 * its children.
 */
package io.cloudx.sdk.internal.renderer

import android.content.Context
import android.view.ViewGroup
import android.webkit.WebView

internal open class BaseWebView(context: Context) : WebView(context.applicationContext) {

    override fun destroy() {
        (parent as? ViewGroup)?.removeView(this)
        removeAllViews()
        super.destroy()
    }
}
