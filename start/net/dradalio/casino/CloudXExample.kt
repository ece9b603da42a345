/*
 * Drives the CloudX SDK's Unity bridge on Robolectric the way the game's C# code would, and
 * records what the SDK reports back. Construction starts the local server and points the SDK's
 * config endpoint at it. Call initialize on an instance before playing any ad; close undoes both
 * setup steps. Each bridge call goes through call, which prints it and briefly runs the main
 * looper. Every listener callback goes through event into the shared events list, which waitFor
 * polls while pumping the looper; when an expected callback never arrives, waitFor prints a notice
 * and the play carries on.
 */
package net.dradalio.casino

import android.os.Bundle
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import com.applovin.communicator.AppLovinCommunicator
import com.applovin.communicator.AppLovinCommunicatorMessage
import com.unity3d.player.UnityPlayer
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXAdView
import io.cloudx.sdk.CloudXAdViewListener
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXInitializationListener
import io.cloudx.sdk.CloudXInterstitialListener
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.CloudXRewardedListener
import io.cloudx.sdk.internal.jni_bridge.JniBridge
import io.cloudx.sdk.internal.renderer.CloudXFullscreenAdActivity
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.standin.CloudXStandInServer
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Plays the game's C# side against the CloudX SDK through [JniBridge], with the stand-in CloudX server
 * on loopback, printing every callback. The same steps serve the start command and the job tests.
 */
class CloudXExample(private val out: (String) -> Unit = ::println) {

    /**
     * Started at construction and stopped only by close; bidRequests reads the auction bodies it
     * has received.
     */
    val server = CloudXStandInServer().start()
    /**
     * Every callback line, in arrival order, and never cleared. The waits in the play methods
     * search the whole list, so an event from an earlier play of the same ad unit id also
     * satisfies them. initialize looks only at entries added after its call.
     */
    val events = mutableListOf<String>()

    init {
        // Set before any bridge call, so the SDK fetches its config from the local server; close
        // resets it to null.
        CXDebugConfig.configEndpointOverride = server.configUrl
    }

    /**
     * Each listener method ends here, so the callback is both kept for waits and printed with a "
     * <- " prefix.
     */
    private fun event(line: String) {
        events += line
        out("  <- $line")
    }

    /** Runs the main looper until [done] holds, while the SDK's network work runs on its own threads. */
    fun waitFor(what: String, timeoutMs: Long = 10_000, done: () -> Boolean): Boolean {
        // The deadline is wall-clock time. Each pass runs every task queued on the main looper, so
        // callbacks the SDK posts there arrive on this thread. It then checks done and sleeps 10
        // ms, giving background threads time to work. A 3000 ms timeout therefore allows at most
        // about 300 passes.
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(10)
        }
        // Gives up by printing and returning false rather than throwing, so callers go on to their
        // next step.
        out("  (gave up waiting for $what)")
        return false
    }

    /**
     * Same pumping as waitFor, but with no condition, for a fixed time; call uses 50 ms of it
     * after every bridge call.
     */
    fun settle(ms: Long = 300) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Begins with the ad unit id, so a line reads like "onAdLoaded <id> <network> revenue=<x>".
     * The waits match on that prefix.
     */
    private fun describe(ad: CloudXAd) = "${ad.adUnitId} ${ad.networkName} revenue=${ad.revenue}"

    val initListener = object : CloudXInitializationListener {
        // Success and failure both start with "onInit", the prefix initialize waits for.
        override fun onInitialized() = event("onInitialized")
        override fun onInitializationFailed(cloudXError: CloudXError) = event("onInitializationFailed ${cloudXError.code}")
    }

    val revenueListener = object : CloudXAdRevenueListener {
        override fun onAdRevenuePaid(cloudXAd: CloudXAd) = event("onAdRevenuePaid ${describe(cloudXAd)}")
    }

    /**
     * Banner and MREC callbacks; each line starts with the event name and then the ad unit id.
     */
    val adViewListener = object : CloudXAdViewListener {
        override fun onAdLoaded(cloudXAd: CloudXAd) = event("onAdLoaded ${describe(cloudXAd)}")
        override fun onAdLoadFailed(cloudXAdUnitId: String, cloudXError: CloudXError) = event("onAdLoadFailed $cloudXAdUnitId ${cloudXError.code}")
        override fun onAdDisplayed(cloudXAd: CloudXAd) = event("onAdDisplayed ${describe(cloudXAd)}")
        override fun onAdDisplayFailed(cloudXAd: CloudXAd, cloudXError: CloudXError) = event("onAdDisplayFailed ${cloudXAd.adUnitId} ${cloudXError.code}")
        override fun onAdHidden(cloudXAd: CloudXAd) = event("onAdHidden ${cloudXAd.adUnitId}")
        override fun onAdClicked(cloudXAd: CloudXAd) = event("onAdClicked ${cloudXAd.adUnitId}")
    }

    /** Both fullscreen listener kinds in one. */
    inner class FullscreenListener : CloudXRewardedListener, CloudXInterstitialListener {
        override fun onAdLoaded(cloudXAd: CloudXAd) = event("onAdLoaded ${describe(cloudXAd)}")
        override fun onAdLoadFailed(cloudXAdUnitId: String, cloudXError: CloudXError) = event("onAdLoadFailed $cloudXAdUnitId ${cloudXError.code}")
        override fun onAdDisplayed(cloudXAd: CloudXAd) = event("onAdDisplayed ${describe(cloudXAd)}")
        override fun onAdDisplayFailed(cloudXAd: CloudXAd, cloudXError: CloudXError) = event("onAdDisplayFailed ${cloudXAd.adUnitId} ${cloudXError.code}")
        override fun onAdHidden(cloudXAd: CloudXAd) = event("onAdHidden ${cloudXAd.adUnitId}")
        override fun onAdClicked(cloudXAd: CloudXAd) = event("onAdClicked ${cloudXAd.adUnitId}")
        override fun onUserRewarded(cloudXAd: CloudXAd, reward: CloudXReward) = event("onUserRewarded ${cloudXAd.adUnitId} ${reward.amount} ${reward.label}")
    }

    /**
     * One instance serves every interstitial and rewarded load.
     */
    val fullscreenListener = FullscreenListener()

    /**
     * Prints the call as the C# side would write it, runs it on the calling thread, then runs the
     * main looper for 50 ms so work the bridge posted happens before the next step.
     */
    private fun call(line: String, block: () -> Unit) {
        out("C#: $line")
        block()
        settle(50)
    }

    fun initialize(appKey: String): Boolean {
        // Only events after this point count, so an earlier onInitialized from another call cannot
        // end the wait.
        val before = events.size
        call("initialize(\"$appKey\", \"unity-3.1.6\")") { JniBridge.initialize(appKey, "unity-3.1.6", initListener) }
        // True once either callback arrives within 10 s, so true does not mean the SDK initialised
        // successfully.
        return waitFor("initialization") { events.drop(before).any { it.startsWith("onInit") } }
    }

    /** Banner or MREC: create at [position], show, then the bridge's other calls; false when the position is rejected. */
    fun playAdView(adUnitId: String, mrec: Boolean, position: String): Boolean {
        val kind = if (mrec) "Mrec" else "Banner"
        out("C#: create$kind(\"$adUnitId\", \"$position\")")
        // The bridge's posted call throws on the main thread for an invalid position.
        val thrown = mutableListOf<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> thrown += e }
        try {
            if (mrec) JniBridge.createMrec(adUnitId, position, adViewListener, revenueListener)
            else JniBridge.createBanner(adUnitId, position, adViewListener, revenueListener)
            settle(50)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
        // A rejected position ends the play before any other bridge call, so nothing is shown or
        // destroyed.
        thrown.firstOrNull()?.let {
            out("  rejected: ${it.message}")
            return false
        }
        // Waits for a load or a load failure, but does not check which arrived; placement, custom
        // data and show follow either way.
        waitFor("$adUnitId to load") { events.any { it.startsWith("onAdLoaded $adUnitId") || it.startsWith("onAdLoadFailed $adUnitId") } }
        call("set${kind}Placement(\"$adUnitId\", \"lobby-footer\")") {
            if (mrec) JniBridge.setMrecPlacement(adUnitId, "lobby-footer") else JniBridge.setBannerPlacement(adUnitId, "lobby-footer")
        }
        call("set${kind}CustomData(\"$adUnitId\", \"vip=1\")") {
            if (mrec) JniBridge.setMrecCustomData(adUnitId, "vip=1") else JniBridge.setBannerCustomData(adUnitId, "vip=1")
        }
        call("show$kind(\"$adUnitId\")") { if (mrec) JniBridge.showMrec(adUnitId) else JniBridge.showBanner(adUnitId) }
        waitFor("$adUnitId to display", 3000) { events.any { it.startsWith("onAdDisplayed $adUnitId") } }
        val shown = findAdView()
        // With no ad view found this prints "null nullxnull visible=false", because null ==
        // View.VISIBLE is false.
        out("  on screen: ${shown?.javaClass?.simpleName} ${shown?.width}x${shown?.height} visible=${shown?.visibility == View.VISIBLE}")
        // The first leaf in depth-first order (a plain view, or a group with no children) receives
        // the touch; this step is skipped when no ad view is on screen.
        shown?.let { firstOf(it, View::class.java) { v -> v !is ViewGroup || v.childCount == 0 } }?.let {
            out("  user touches the ad")
            touch(it)
            settle(50)
        }
        call("stop${kind}AutoRefresh(\"$adUnitId\")") { if (mrec) JniBridge.stopMrecAutoRefresh(adUnitId) else JniBridge.stopBannerAutoRefresh(adUnitId) }
        call("start${kind}AutoRefresh(\"$adUnitId\")") { if (mrec) JniBridge.startMrecAutoRefresh(adUnitId) else JniBridge.startBannerAutoRefresh(adUnitId) }
        call("hide$kind(\"$adUnitId\")") { if (mrec) JniBridge.hideMrec(adUnitId) else JniBridge.hideBanner(adUnitId) }
        call("destroy$kind(\"$adUnitId\")") { if (mrec) JniBridge.destroyMrec(adUnitId) else JniBridge.destroyBanner(adUnitId) }
        return true
    }

    /**
     * Only the view's own visibility is checked, not that of its ancestors.
     */
    private fun findAdView(): CloudXAdView? =
        firstOf(UnityPlayer.currentActivity.window.decorView, CloudXAdView::class.java) { it.visibility == View.VISIBLE }

    /** Interstitial or rewarded: load, ready check, show with placement and custom data, the user clicking and closing it. */
    fun playFullscreen(adUnitId: String, rewarded: Boolean) {
        val kind = if (rewarded) "Rewarded" else "Interstitial"
        call("load$kind(\"$adUnitId\")") {
            if (rewarded) JniBridge.loadRewarded(adUnitId, fullscreenListener, revenueListener)
            else JniBridge.loadInterstitial(adUnitId, fullscreenListener, revenueListener)
        }
        waitFor("$adUnitId to load") { events.any { it.startsWith("onAdLoaded $adUnitId") || it.startsWith("onAdLoadFailed $adUnitId") } }
        // Printed only; show is called even when this is false.
        val ready = if (rewarded) JniBridge.isRewardedReady(adUnitId) else JniBridge.isInterstitialReady(adUnitId)
        out("C#: is${kind}Ready(\"$adUnitId\") -> $ready")
        call("show$kind(\"$adUnitId\", \"level-end\", \"stage=7\")") {
            if (rewarded) JniBridge.showRewarded(adUnitId, "level-end", "stage=7")
            else JniBridge.showInterstitial(adUnitId, "level-end", "stage=7")
        }
        userClicksAndCloses(adUnitId)
        waitFor("$adUnitId to hide", 3000) { events.any { it.startsWith("onAdHidden $adUnitId") } }
        call("destroy$kind(\"$adUnitId\")") { if (rewarded) JniBridge.destroyRewarded(adUnitId) else JniBridge.destroyInterstitial(adUnitId) }
    }

    /**
     * Plays the user: the CloudX renderer's full-screen activity (started through the app) gets a touch on the
     * ad and the close button; a network's stand-in SDK gets the same through its own hooks ([networkUser]).
     */
    var networkUser: ((adUnitId: String) -> Boolean)? = null

    private fun userClicksAndCloses(adUnitId: String) {
        // Other intents (links the user opened) may be queued before the ad's activity.
        val started = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
            .firstOrNull { it.component?.className == CloudXFullscreenAdActivity::class.java.name }
        if (started != null) {
            // setup takes the activity through create, start and resume with the started intent,
            // as the app's launch would.
            val controller = Robolectric.buildActivity(CloudXFullscreenAdActivity::class.java, started).setup()
            waitFor("$adUnitId to display", 3000) { events.any { it.startsWith("onAdDisplayed $adUnitId") } }
            val activity = controller.get()
            val root = activity.window.decorView
            out("  user touches the ad, then the close button")
            // Touches the first view whose class name contains "WebView", then clicks the first
            // ImageButton in depth-first order, taken as the close button.
            firstOf(root, View::class.java) { it.javaClass.simpleName.contains("WebView") }?.let(::touch)
            firstOf(root, ImageButton::class.java) { true }?.performClick()
            // Finishes the lifecycle only when the close actually finished the activity.
            if (activity.isFinishing) controller.pause().stop().destroy()
        } else {
            settle(200)
            // A hook that is missing or returns false both print the notice.
            if (networkUser?.invoke(adUnitId) != true) out("  (no full-screen ad was started)")
        }
        settle(100)
    }

    /** A finger going down and up on [view]. */
    fun touch(view: View) {
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // Down, then up, at (10, 10) in the view's own coordinates, with down and event times
            // both 0.
            view.dispatchTouchEvent(MotionEvent.obtain(0L, 0L, action, 10f, 10f, 0))
        }
    }

    private fun <T : View> firstOf(root: View, type: Class<T>, match: (T) -> Boolean): T? {
        // Pre-order: the root is tested before its children, and the children in index order, so
        // the first match found is returned.
        if (type.isInstance(root) && match(type.cast(root)!!)) return type.cast(root)
        if (root is ViewGroup) for (i in 0 until root.childCount) firstOf(root.getChildAt(i), type, match)?.let { return it }
        return null
    }

    /** AppLovin MAX publishing an impression's revenue, as its communicator does. */
    fun appLovinRevenue(adFormat: String, revenue: Double) {
        out("AppLovin MAX: revenue message $adFormat $revenue")
        // Keys and values in the shape of a MAX impression-revenue message; ad_format also builds
        // the max_ad_unit_id, e.g. "BANNER" gives "max-BANNER".
        val data = Bundle().apply {
            putDouble("revenue", revenue)
            putString("precision", "exact")
            putString("country_code", "US")
            putString("network_name", "AppLovin")
            putString("max_ad_unit_id", "max-$adFormat")
            putString("ad_format", adFormat)
            putString("id", "max-impression-1")
        }
        AppLovinCommunicator.getInstance(RuntimeEnvironment.getApplication())
            .publish(AppLovinCommunicatorMessage(data, "max_revenue_events"))
        // Gives the SDK 300 ms of main-looper time to act on the message.
        settle(300)
    }

    /** The bid requests the server received, as JSON. */
    fun bidRequests(): List<JSONObject> = server.received("/auction").map { JSONObject(it.body) }

    fun close() {
        // The override is cleared before the server stops, so later SDK instances do not keep the
        // closed server's URL.
        CXDebugConfig.configEndpointOverride = null
        server.close()
    }
}
