package io.cloudx.sdk.internal.renderer

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.randomUUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Shows HTML markup full screen in [CloudXFullscreenAdActivity]. load puts the markup into a
 * WebView; show starts the activity, which reports show and impression once it holds the
 * WebView. Closing it (close button or back) reports completion, then hide. A touch on the ad
 * reports a click, and links it navigates to open outside the app through [ExternalLinkHandler].
 */
internal class StaticFullscreenAd(
    context: Context,
    private val adm: String,
    private val listener: FullscreenAd.Listener,
) : FullscreenAd<FullscreenAd.Listener> {

    private val logger = CXLogger.forComponent("StaticFullscreenAd")
    private val appContext = context.applicationContext
    private val id = randomUUID()

    private var webView: BaseWebView? = null
    private var activity: Activity? = null

    @SuppressLint("SetJavaScriptEnabled", "ClickableViewAccessibility")
    override fun load() {
        try {
            webView = BaseWebView(appContext).apply {
                settings.javaScriptEnabled = true
                setBackgroundColor(Color.BLACK)
                webViewClient = LinkOpeningWebViewClient(ExternalLinkHandlerImpl(appContext))
                setOnTouchListener(createOnClickOnTouchCompatListener { listener.onClick() })
                loadDataWithBaseURL(null, adm, "text/html", "UTF-8", null)
            }
        } catch (e: Exception) {
            logger.e("Failed to load ad markup", e)
            webView = null
            listener.onLoadError()
            return
        }
        listener.onLoad()
    }

    override fun show() {
        if (webView == null) {
            listener.onShowError()
            return
        }
        try {
            showing[id] = this
            appContext.startActivity(
                Intent(appContext, CloudXFullscreenAdActivity::class.java)
                    .putExtra(CloudXFullscreenAdActivity.EXTRA_AD_ID, id)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (e: Exception) {
            logger.e("Failed to start the full-screen activity", e)
            showing.remove(id)
            listener.onShowError()
        }
    }

    /** Called by the activity once created: puts the WebView and a close button on screen. */
    internal fun attach(activity: Activity) {
        val view = webView ?: return activity.finish()
        this.activity = activity
        val density = activity.resources.displayMetrics.density
        val closeButton = ImageButton(activity).apply {
            setImageResource(android.R.drawable.ic_menu_close_clear_cancel)
            setBackgroundColor(Color.TRANSPARENT)
            contentDescription = "Close ad"
            setOnClickListener { activity.finish() }
        }
        val root = FrameLayout(activity).apply {
            setBackgroundColor(Color.BLACK)
            addView(view, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            ))
            val size = (48 * density).toInt()
            addView(closeButton, FrameLayout.LayoutParams(size, size, Gravity.TOP or Gravity.END))
        }
        activity.setContentView(root)
        listener.onShow()
        listener.onImpression()
    }

    /** Called by the activity when it goes away: the ad was seen to its end and is now hidden. */
    internal fun detach(activity: Activity) {
        if (this.activity !== activity) return
        this.activity = null
        showing.remove(id)
        (webView?.parent as? ViewGroup)?.removeView(webView)
        listener.onComplete()
        listener.onHide()
    }

    override fun destroy() {
        showing.remove(id)
        activity?.finish()
        activity = null
        webView?.destroy()
        webView = null
    }

    companion object {
        /** Ads between show and the end of their activity, by id. */
        private val showing = ConcurrentHashMap<String, StaticFullscreenAd>()

        internal fun findShowing(id: String?): StaticFullscreenAd? = id?.let { showing[it] }
    }
}
