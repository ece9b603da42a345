/*
 * Manages the banner or MREC views that the Unity bridge creates, keyed by ad unit id and hosted
 * in one full-screen FrameLayout that is added to the activity's content view once. createAdView
 * builds that container when first needed, then creates or reuses the ad view, applies any queued
 * placement or custom data, starts a load and attaches the view hidden. show and hide switch
 * visibility and auto-refresh, and load, createAdView and show all check the per-id auto-refresh
 * preference before acting. Every public method must run on the main thread, and destroy clears
 * all state kept for an id.
 */
package io.cloudx.sdk.internal.jni_bridge.internal

import android.app.Activity
import android.graphics.Color
import android.os.Looper
import android.view.Gravity
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXAdView
import io.cloudx.sdk.CloudXAdViewListener
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.ScopedLogger

/**
 * Shared manager for JNI ad views (BANNER and MREC).
 */
internal class JniAdViewManager(
    private val activityProvider: () -> Activity,
    private val isMrec: Boolean = false
) {

    private val adFormatName = if (isMrec) "MREC" else "BANNER"
    private val logger: ScopedLogger = CXLogger.forComponent("JniBannerManager")

    /**
     * Set only after the root view has been added to the activity, so later createAdView calls do
     * not add it again.
     */
    private var isContentViewAdded: Boolean = false

    /**
     * Assigned by setRootView on the first createAdView; destroy only reaches it after finding a
     * view in adViewMap, and that map is filled only after this is set.
     */
    private lateinit var rootView: FrameLayout
    private val adViewMap = mutableMapOf<String, CloudXAdView>()
    /**
     * Ids whose auto-refresh the caller turned off. They are recorded even before a view exists,
     * so createAdView, show and load can honour the choice later.
     */
    private val disabledAutoRefreshAdUnitIds = mutableSetOf<String>()
    /**
     * Values set before the ad view exists. createAdView takes and applies them, and destroy
     * discards them.
     */
    private val pendingPlacements = mutableMapOf<String, String>()
    private val pendingCustomData = mutableMapOf<String, String>()

    companion object {
        // check throws IllegalStateException with this message when the caller is on any thread
        // other than the main looper's.
        private fun checkUiThread() = check(Looper.myLooper() == Looper.getMainLooper()) {
            "Must be called on the Android main thread."
        }
    }

    private val activity: Activity
        get() = activityProvider()

    enum class AdViewPosition {
        TopLeft,
        TopCenter,
        TopRight,
        CenterLeft,
        Centered,
        CenterRight,
        BottomLeft,
        BottomCenter,
        BottomRight;

        companion object {
            /**
             * Matching is exact and case-sensitive against the enum names, so "BottomCenter" works
             * but "bottomCenter" throws IllegalStateException listing the valid names.
             */
            fun fromString(value: String): AdViewPosition {
                return entries
                    .firstOrNull { it.name == value }
                    ?: error("Invalid AdViewPosition: $value. Valid values: ${entries.joinToString { it.name }}")
            }
        }
    }

    @Suppress("DEPRECATION")
    fun createAdView(
        adUnitId: String,
        position: String,
        listener: CloudXAdViewListener,
        revenueListener: CloudXAdRevenueListener
    ) {
        checkUiThread()
        // setRootView stores the container in rootView as a side effect; its return value is not
        // used.
        if (!::rootView.isInitialized) setRootView()

        val positionEnum = AdViewPosition.fromString(position)
        if (!isContentViewAdded) addRootViewToContentView()

        // An id that already has a view reuses it, so the listeners passed on a repeat call are
        // ignored and the first ones stay attached.
        val adView = adViewMap.getOrPut(adUnitId) {
            val view = if (isMrec) CloudX.createMREC(activity, adUnitId)
                       else CloudX.createBanner(activity, adUnitId)
            view.also {
                it.listener = listener
                it.revenueListener = revenueListener
                it.visibility = GONE
                it.setBackgroundColor(Color.TRANSPARENT)
            }
        }

        // The view stays hidden until show is called, including when it is reused.
        adView.visibility = GONE
        // Apply any pending placement/customData set before the ad view was created
        pendingPlacements.remove(adUnitId)?.let { pendingPlacement ->
            logger.i("Applying pending $adFormatName placement for $adUnitId: $pendingPlacement")
            adView.setPlacement(pendingPlacement)
        }
        pendingCustomData.remove(adUnitId)?.let { pendingData ->
            logger.i("Applying pending $adFormatName custom data for $adUnitId")
            adView.setCustomData(pendingData)
        }
        // The load starts first, and auto-refresh is stopped afterwards only for ids the caller
        // disabled.
        adView.load()
        if (adUnitId in disabledAutoRefreshAdUnitIds) adView.stopAutoRefresh()
        // Every child is detached here, so only the most recently created view is on screen, even
        // though adViewMap may still hold others.
        rootView.removeAllViews()
        logger.i("createAdView for $adFormatName called with position: $position")

        val layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            // START and END follow the layout direction, so in a right-to-left layout TopLeft
            // appears on the right.
            gravity = when (positionEnum) {
                AdViewPosition.TopLeft -> Gravity.TOP or Gravity.START
                AdViewPosition.TopCenter -> Gravity.TOP or Gravity.CENTER_HORIZONTAL
                AdViewPosition.TopRight -> Gravity.TOP or Gravity.END
                AdViewPosition.CenterLeft -> Gravity.CENTER_VERTICAL or Gravity.START
                AdViewPosition.Centered -> Gravity.CENTER
                AdViewPosition.CenterRight -> Gravity.CENTER_VERTICAL or Gravity.END
                AdViewPosition.BottomLeft -> Gravity.BOTTOM or Gravity.START
                AdViewPosition.BottomCenter -> Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                AdViewPosition.BottomRight -> Gravity.BOTTOM or Gravity.END
            }
        }
        rootView.visibility = VISIBLE
        rootView.addView(adView, layoutParams)
    }

    fun show(adUnitId: String) {
        checkUiThread()
        val adView = adViewMap[adUnitId]
        if (adView == null) {
            logger.w("Show called but $adFormatName not found for adUnitId: $adUnitId")
            return
        }
        adView.visibility = VISIBLE
        // Auto-refresh resumes on show unless stopAutoRefresh was called for this id.
        if (adUnitId !in disabledAutoRefreshAdUnitIds) adView.startAutoRefresh()
    }

    fun hide(adUnitId: String) {
        checkUiThread()
        val adView = adViewMap[adUnitId]
        if (adView == null) {
            logger.w("Hide called but $adFormatName not found for adUnitId: $adUnitId")
            return
        }
        adView.visibility = GONE
        // Hide does not add the id to the disabled set, so a later show restarts auto-refresh.
        adView.stopAutoRefresh()
    }

    fun load(adUnitId: String) {
        checkUiThread()
        val adView = adViewMap[adUnitId]
        if (adView == null) {
            logger.w("load called but $adFormatName not found for adUnitId: $adUnitId")
            return
        }
        // A manual load happens only when auto-refresh is disabled for this id. Otherwise the call
        // only logs a warning, and the message depends on whether the view is currently hidden.
        if (adUnitId !in disabledAutoRefreshAdUnitIds) {
            if (adView.visibility != GONE) {
                logger.w(
                    "Auto-refresh will resume when the $adFormatName ad is shown. " +
                            "You should only call load() if you explicitly pause auto-refresh."
                )
                return
            }
            logger.w("You must stop auto-refresh if you want to manually load $adFormatName ads.")
            return
        }
        adView.load()
    }

    fun startAutoRefresh(adUnitId: String) {
        checkUiThread()
        // The preference is updated before the lookup, so it takes effect even when no view exists
        // yet.
        disabledAutoRefreshAdUnitIds.remove(adUnitId)
        val adView = adViewMap[adUnitId]
        if (adView != null) {
            adView.startAutoRefresh()
        } else {
            logger.w("startAutoRefresh called but $adFormatName not found for adUnitId: $adUnitId")
        }
    }

    fun stopAutoRefresh(adUnitId: String) {
        checkUiThread()
        disabledAutoRefreshAdUnitIds.add(adUnitId)
        val adView = adViewMap[adUnitId]
        if (adView != null) {
            adView.stopAutoRefresh()
        } else {
            logger.w("stopAutoRefresh called but $adFormatName not found for adUnitId: $adUnitId")
        }
    }

    fun setPlacement(adUnitId: String, placement: String?) {
        checkUiThread()
        val adView = adViewMap[adUnitId]
        if (adView != null) {
            adView.setPlacement(placement)
        } else if (placement != null) {
            logger.i("Queueing $adFormatName placement for $adUnitId: $placement")
            pendingPlacements[adUnitId] = placement
        } else {
            logger.i("Clearing pending $adFormatName placement for $adUnitId")
            pendingPlacements.remove(adUnitId)
        }
    }

    fun setCustomData(adUnitId: String, customData: String?) {
        checkUiThread()
        val adView = adViewMap[adUnitId]
        if (adView != null) {
            // The same rules as setPlacement apply: the value is queued or cleared while no view
            // exists for the id.
            adView.setCustomData(customData)
        } else if (customData != null) {
            logger.i("Queueing $adFormatName custom data for $adUnitId")
            pendingCustomData[adUnitId] = customData
        } else {
            logger.i("Clearing pending $adFormatName custom data for $adUnitId")
            pendingCustomData.remove(adUnitId)
        }
    }

    fun destroy(adUnitId: String) {
        checkUiThread()
        disabledAutoRefreshAdUnitIds.remove(adUnitId)
        pendingPlacements.remove(adUnitId)
        pendingCustomData.remove(adUnitId)
        // After the view is removed from the map, it is detached, the container is hidden once it
        // has no children left, and then the view is destroyed.
        val adView = adViewMap.remove(adUnitId)
        if (adView != null) {
            rootView.removeView(adView)
            if (rootView.isEmpty()) rootView.visibility = GONE
            adView.destroy()
        }
    }

    private fun setRootView(): FrameLayout {
        // Built with the application context rather than the activity, and starts hidden and
        // non-clickable until createAdView makes it visible.
        return FrameLayout(activity.applicationContext).apply {
            visibility = GONE
            isClickable = false
            this@JniAdViewManager.rootView = this
        }
    }

    private fun addRootViewToContentView() {
        // The container fills the whole content area on top of the existing content, and gravity
        // inside it places the ad.
        activity.addContentView(
            rootView,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            )
        )
        isContentViewAdded = true
    }
}

/**
 * True when the group has no children; destroy uses it to decide when to hide the container.
 */
@Suppress("NOTHING_TO_INLINE")
private inline fun ViewGroup.isEmpty(): Boolean = this.childCount == 0
