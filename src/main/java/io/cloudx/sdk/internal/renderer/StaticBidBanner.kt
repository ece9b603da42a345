package io.cloudx.sdk.internal.renderer

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterContainer
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.common.ViewabilityTracker
import io.cloudx.sdk.internal.common.createViewabilityTracker
import io.cloudx.sdk.internal.util.ThreadUtils
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Banner of the CloudX renderer: the bid's HTML markup in a WebView that fills the container, which
 * is sized to the ad. Show and impression are reported once, the first time the WebView is on
 * screen. A touch on the ad reports a click, and links it navigates to open outside the app
 * through [ExternalLinkHandler].
 */
internal class StaticBidBanner(
    private val context: Context,
    private val adViewContainer: CloudXAdViewAdapterContainer,
    private val adm: String,
    private val listener: CloudXAdViewAdapterListener,
) : CloudXAdViewAdapter {

    private val logger = CXLogger.forComponent("StaticBidBanner")
    private val scope = ThreadUtils.createMainScope("StaticBidBanner")

    private var webView: BaseWebView? = null
    private var viewabilityTracker: ViewabilityTracker? = null

    @SuppressLint("SetJavaScriptEnabled", "ClickableViewAccessibility")
    override fun load() {
        val view = try {
            BaseWebView(context).apply {
                settings.javaScriptEnabled = true
                setBackgroundColor(Color.TRANSPARENT)
                layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
                )
                webViewClient = LinkOpeningWebViewClient(ExternalLinkHandlerImpl(context))
                setOnTouchListener(createOnClickOnTouchCompatListener { listener.onClick() })
                loadDataWithBaseURL(null, adm, "text/html", "UTF-8", null)
            }
        } catch (e: Exception) {
            logger.e("Failed to load banner markup", e)
            listener.onError(CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError(e.message, e))
            return
        }
        webView = view
        listener.onLoad()
        adViewContainer.onAdd(view)
        // The WebView fills the view that holds it, so that view's viewability is the ad's.
        val tracker = ((view.parent as? View) ?: view).createViewabilityTracker(scope, MutableStateFlow(true))
        viewabilityTracker = tracker
        scope.launch {
            tracker.isViewable.first { it }
            listener.onShow()
            listener.onImpression()
        }
    }

    override fun destroy() {
        scope.cancel()
        viewabilityTracker?.destroy()
        viewabilityTracker = null
        webView?.let {
            adViewContainer.onRemove(it)
            it.destroy()
        }
        webView = null
    }
}
