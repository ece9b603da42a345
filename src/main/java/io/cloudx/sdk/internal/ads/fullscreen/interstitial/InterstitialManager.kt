/*
 * Implements the public interstitial ad by passing every call to a single FullscreenAdManager
 * created for the INTERSTITIAL format. Interstitial adapter events are translated into the shared
 * fullscreen events. The two listeners are forwarded to that manager whenever they are set.
 */
package io.cloudx.sdk.internal.ads.fullscreen.interstitial

import android.app.Activity
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXInterstitialAd
import io.cloudx.sdk.CloudXInterstitialListener
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdEvent
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdManager

/**
 * Manages interstitial ad loading and lifecycle through FullscreenAdManager.
 */
internal class InterstitialManager(
    private val adUnitId: String,
    private val adLoader: AdLoader<InterstitialAdapterDelegate>,
) : CloudXInterstitialAd {

    /**
     * The four shared events map one-to-one. Any other interstitial event yields null, so the
     * manager receives no shared event for it.
     */
    private val fullscreenAdManager: FullscreenAdManager<InterstitialAdapterDelegate, InterstitialAdapterDelegateEvent> =
        FullscreenAdManager(
            loggerName = "InterstitialManager",
            adUnitId = adUnitId,
            adFormat = CloudXAdFormat.INTERSTITIAL,
            adLoader = adLoader,
            processSpecificEvent = {
                when (this) {
                    InterstitialAdapterDelegateEvent.Show -> FullscreenAdEvent.Show
                    InterstitialAdapterDelegateEvent.Click -> FullscreenAdEvent.Click
                    InterstitialAdapterDelegateEvent.Hide -> FullscreenAdEvent.Hide
                    InterstitialAdapterDelegateEvent.Impression -> FullscreenAdEvent.Impression
                    else -> null
                }
            }
        )

    override var listener: CloudXInterstitialListener? = null
        set(value) {
            field = value
            // The value is stored and also pushed to the manager, so the getter and the manager
            // always agree. Assigning null clears both.
            fullscreenAdManager.listener = value
        }

    override var revenueListener: CloudXAdRevenueListener? = null
        set(value) {
            field = value
            // Kept in step with the manager in the same way as the listener, including when it is
            // set to null.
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
