/*
 * Shows a single InMobi banner inside a CloudX ad view container. load checks that the InMobi SDK
 * is initialized and that server extras give a positive placement ID. It then builds the banner,
 * sizes it in pixels, adds it to the container and loads it from the adm markup. InMobi callbacks
 * become CloudX listener events, and destroy releases the banner, removes it from the container
 * and drops the listener.
 */
package io.cloudx.adapter.inmobi

import android.content.Context
import android.os.Bundle
import android.widget.FrameLayout
import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiBanner
import com.inmobi.ads.listeners.BannerAdEventListener
import com.inmobi.sdk.InMobiSdk
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterContainer
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.internal.CXLogger

class InMobiBannerAdapter(
    private val context: Context,
    adUnitId: String,
    private val adViewContainer: CloudXAdViewAdapterContainer,
    private val serverExtras: Bundle,
    private val adm: String,
    private val adViewSize: CloudXAdViewSize,
    private var listener: CloudXAdViewAdapterListener?,
) : CloudXAdViewAdapter {

    private val logger = CXLogger.forAdUnit("InMobiBannerAdapter", adUnitId)

    private var bannerView: InMobiBanner? = null

    override fun load() {
        // Both guard failures report through the listener and return before any banner or view is
        // created.
        if (!InMobiSdk.isSDKInitialized()) {
            logger.e("InMobi SDK not initialized")
            listener?.onError(
                CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError(
                    "InMobi SDK not initialized"
                )
            )
            return
        }

        val inmobiPlacementId = serverExtras.getInMobiPlacementId()
        // A missing ID, zero or a negative value such as -1 is rejected with
        // ADAPTER_INVALID_SERVER_EXTRAS.
        if (inmobiPlacementId == null || inmobiPlacementId <= 0L) {
            logger.e("InMobi placement ID is null or invalid")
            listener?.onError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    "InMobi placement ID is null or invalid"
                )
            )
            return
        }

        logger.d("Loading banner ad for InMobi placement: $inmobiPlacementId")

        val inmobiBanner = InMobiBanner(context, inmobiPlacementId).apply {
            // The banner is stored as soon as it is constructed, so destroy can find it even if
            // the load never completes.
            bannerView = this

            setExtras(getInMobiExtras())

            setAnimationType(InMobiBanner.AnimationType.ANIMATION_OFF)
            // With auto-refresh off, each load call shows only the single ad from the supplied
            // markup.
            setEnableAutoRefresh(false)
            setListener(createAdListener(inmobiPlacementId, listener))
        }

        // Standard and MREC map to fixed dp sizes; any other size uses its own w and h.
        val (w, h) = when (adViewSize) {
            CloudXAdViewSize.Standard -> 320 to 50
            CloudXAdViewSize.MREC -> 300 to 250
            else -> adViewSize.w to adViewSize.h
        }

        // Dp are converted to pixels and truncated: Standard at density 2.625 gives 840 by 131 px.
        inmobiBanner.layoutParams = FrameLayout.LayoutParams(
            (w * context.resources.displayMetrics.density).toInt(),
            (h * context.resources.displayMetrics.density).toInt(),
        )

        // The view is added to the container before load starts, so it is already in place when
        // the ad arrives.
        adViewContainer.onAdd(inmobiBanner)

        logger.d("Starting to load banner ad for InMobi placement: $inmobiPlacementId")
        // Kotlin's toByteArray encodes the adm string as UTF-8; the outcome arrives through
        // onAdLoadSucceeded or onAdLoadFailed.
        inmobiBanner.load(adm.toByteArray())
    }

    override fun destroy() {
        val inmobiPlacementId = serverExtras.getInMobiPlacementId()
        logger.d("Destroying banner ad for InMobi placement: $inmobiPlacementId")

        // If load never built a banner, this block is skipped and only the fields are cleared.
        bannerView?.let {
            it.destroy()
            adViewContainer.onRemove(it)
        }
        bannerView = null

        listener = null
    }

    /**
     * Callbacks go to the listener passed in when load built the banner; fetch, display, dismiss
     * and leave events are only logged.
     */
    private fun createAdListener(
        inmobiPlacementId: Long,
        listener: CloudXAdViewAdapterListener?,
    ) = object : BannerAdEventListener() {
        override fun onAdFetchSuccessful(ad: InMobiBanner, info: AdMetaInfo) {
            logger.d("Banner ad fetched for InMobi placement: $inmobiPlacementId")
        }

        override fun onAdFetchFailed(
            ad: InMobiBanner,
            status: InMobiAdRequestStatus,
        ) {
            logger.e("Banner ad fetch failed for InMobi placement $inmobiPlacementId: ${status.message}")
        }

        // Only a completed load, not a successful fetch, is reported to CloudX as onLoad.
        override fun onAdLoadSucceeded(
            ad: InMobiBanner,
            info: AdMetaInfo,
        ) {
            logger.d("Banner ad loaded for InMobi placement: $inmobiPlacementId")
            listener?.onLoad()
        }

        override fun onAdLoadFailed(
            ad: InMobiBanner,
            status: InMobiAdRequestStatus,
        ) {
            logger.e("Banner ad failed to load for InMobi placement $inmobiPlacementId with error: ${status.message} (${status.statusCode})")
            listener?.onError(
                status.convertToCloudXError()
            )
        }

        // A single InMobi impression is reported as both onShow and onImpression, in that order.
        override fun onAdImpression(ad: InMobiBanner) {
            logger.d("Banner ad impression logged for InMobi placement: $inmobiPlacementId")
            listener?.onShow()
            listener?.onImpression()
        }

        override fun onAdClicked(
            ad: InMobiBanner,
            params: Map<Any, Any>?,
        ) {
            logger.d("Banner ad clicked for InMobi placement: $inmobiPlacementId")
            listener?.onClick()
        }

        override fun onAdDisplayed(ad: InMobiBanner) {
            logger.d("Banner ad displayed for InMobi placement: $inmobiPlacementId")
        }

        override fun onAdDismissed(ad: InMobiBanner) {
            logger.d("Banner ad dismissed for InMobi placement: $inmobiPlacementId")
        }

        override fun onUserLeftApplication(ad: InMobiBanner) {
            logger.d("User left application for InMobi placement: $inmobiPlacementId")
        }

        override fun onRewardsUnlocked(
            ad: InMobiBanner,
            rewards: Map<Any, Any>?,
        ) {
            // Should not happen
            logger.w("Unexpected reward on banner ad (not supported): $rewards")
        }
    }
}
