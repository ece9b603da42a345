/*
 * Wraps a generic fullscreen ad manager so that it serves as the public rewarded ad object.
 * Loading, readiness, showing and destroying all pass straight through to that manager. The only
 * rewarded-specific logic is translating adapter delegate events into generic fullscreen events.
 * Reward events skip that translation and go straight to the listener.
 */
package io.cloudx.sdk.internal.ads.fullscreen.rewarded

import android.app.Activity

import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXRewardedAd
import io.cloudx.sdk.CloudXRewardedListener
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdEvent
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdManager

/**
 * Manages rewarded ad loading and lifecycle through FullscreenAdManager.
 */
internal class RewardedManager(
    private val adUnitId: String,
    private val adLoader: AdLoader<RewardedAdapterDelegate>,
) : CloudXRewardedAd {

    /**
     * The lambda runs with the delegate event as its receiver and maps Show, Click, Hide and
     * Impression to their generic counterparts. It returns null for Reward and any other event, so
     * no generic event follows. It reads `listener` when an event arrives, not when the lambda is
     * built, so a listener set later is still used.
     */
    val fullscreenAdManager: FullscreenAdManager<RewardedAdapterDelegate, RewardedAdapterDelegateEvent> =
        FullscreenAdManager(
            loggerName = "RewardedManager",
            adUnitId = adUnitId,
            adFormat = CloudXAdFormat.REWARDED,
            adLoader = adLoader,
            processSpecificEvent = { cloudXAd ->
                when (this) {
                    RewardedAdapterDelegateEvent.Show -> FullscreenAdEvent.Show
                    is RewardedAdapterDelegateEvent.Click -> FullscreenAdEvent.Click
                    RewardedAdapterDelegateEvent.Hide -> FullscreenAdEvent.Hide
                    RewardedAdapterDelegateEvent.Impression -> FullscreenAdEvent.Impression
                    is RewardedAdapterDelegateEvent.Reward -> {
                        // Reward goes straight to the listener; no fullscreen event is produced
                        listener?.onUserRewarded(cloudXAd, reward)
                        null
                    }
                    else -> null
                }
            }
        )

    /**
     * The setter keeps this field and the inner manager's listener in sync. The reward callback
     * reads this field, while the other callbacks go through the inner manager. The initial null
     * does not run the setter.
     */
    override var listener: CloudXRewardedListener? = null
        set(value) {
            field = value
            fullscreenAdManager.listener = value
        }

    /**
     * Revenue callbacks come only from the inner manager, so the value must be forwarded for
     * revenue to be reported.
     */
    override var revenueListener: CloudXAdRevenueListener? = null
        set(value) {
            field = value
            fullscreenAdManager.revenueListener = value
        }

    override fun isAdReady(): Boolean = fullscreenAdManager.isAdReady()

    override fun load() {
        fullscreenAdManager.load()
    }

    override fun show(activity: Activity, placement: String?, customData: String?) {
        fullscreenAdManager.show(activity, placement, customData)
    }

    override fun destroy() {
        fullscreenAdManager.destroy()
    }
}
