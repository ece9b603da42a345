/*
 * Adapts a StaticFullscreenAd to the interstitial adapter interface, forwarding its callbacks to
 * the listener and reporting any load or show failure as ADAPTER_INTERNAL_ERROR. The one piece of
 * shared state is loadedAtCurrentTime. It is set when the markup loads and cleared on failure,
 * hide, destroy and every show attempt. show and isAdReady read it to refuse an ad that never
 * loaded or has passed its TTL.
 */
package io.cloudx.sdk.internal.renderer

import android.app.Activity
import android.content.Context
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.internal.common.service.TimeProviderService
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Interstitial of the CloudX renderer: the bid's HTML markup shown full screen through
 * [StaticFullscreenAd]. Same rules as [StaticBidRewarded], without the reward.
 */
internal class StaticBidInterstitial(
    context: Context,
    adm: String,
    private val listener: CloudXInterstitialAdapterListener,
    private val timeProviderService: TimeProviderService = TimeProviderService()
) : CloudXInterstitialAdapter {

    private val staticFullscreenAd: FullscreenAd<FullscreenAd.Listener> = StaticFullscreenAd(
        context, adm, object : FullscreenAd.Listener {

            override fun onLoad() {
                loadedAtCurrentTime = timeProviderService.currentTime()
                listener.onLoad()
            }

            override fun onLoadError() {
                loadedAtCurrentTime = null
                listener.onError(CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError())
            }

            override fun onShow() {
                listener.onShow()
            }

            override fun onShowError() {
                loadedAtCurrentTime = null
                listener.onError(CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError())
            }

            override fun onImpression() {
                listener.onImpression()
            }

            override fun onComplete() {
                // Nothing to grant for an interstitial.
            }

            override fun onClick() {
                listener.onClick()
            }

            override fun onHide() {
                loadedAtCurrentTime = null
                listener.onHide()
            }

        })

    /**
     * Null means nothing can be shown; otherwise it holds the load time from timeProviderService,
     * which isLoadedAdExpired treats as milliseconds.
     */
    private var loadedAtCurrentTime: Long? = null

    private companion object {

        // A loaded ad that has not been shown within this TTL is treated as expired
        private val FULLSCREEN_AD_TTL = 1.toDuration(DurationUnit.HOURS)

    }

    override fun load() {
        staticFullscreenAd.load()
    }

    override fun show(activity: Activity) {
        val error = when {
            loadedAtCurrentTime == null -> CloudXErrorCode.ADAPTER_AD_NOT_READY
            // Reached only with a non-null timestamp, because the first branch takes null.
            isLoadedAdExpired(loadedAtCurrentTime!!) -> CloudXErrorCode.ADAPTER_AD_EXPIRED
            else -> null
        }

        if (error == null) {
            staticFullscreenAd.show()
        } else {
            listener.onError(error.toCloudXError())
        }
        // Cleared on every path, so one load allows at most one show.
        loadedAtCurrentTime = null
    }

    /**
     * An expired timestamp is cleared here too, so a show after this call reports
     * ADAPTER_AD_NOT_READY rather than ADAPTER_AD_EXPIRED.
     */
    override fun isAdReady(): Boolean = loadedAtCurrentTime?.run {
        if (isLoadedAdExpired(this)) {
            loadedAtCurrentTime = null
            false
        } else {
            true
        }
    } ?: false

    override fun destroy() {
        loadedAtCurrentTime = null
        staticFullscreenAd.destroy()
    }

    /**
     * Example: an ad loaded at 1,000 ms and checked at 3,601,000 ms gives 3,600,000 ms, which is
     * exactly one hour and so expired. At 3,600,999 ms it is still ready.
     */
    private fun isLoadedAdExpired(loadedAt: Long): Boolean =
        (timeProviderService.currentTime() - loadedAt).toDuration(DurationUnit.MILLISECONDS) >= FULLSCREEN_AD_TTL
}
