/*
 * Shows a Vungle banner inside a CloudX ad-view container and passes the banner's lifecycle events
 * on to a CloudX ad-view listener. load() checks that the Vungle SDK is initialized and that a
 * placement ID can be read from the server extras. It then maps the requested size, builds the
 * banner view, attaches a callback object, adds the view to the container and starts loading the
 * bid markup. The callback object turns Vungle events into CloudX listener calls. destroy() undoes
 * load by detaching the callbacks, ending the ad, removing the view from the container and
 * dropping both the view and the listener.
 */
package io.cloudx.adapter.vungle

import android.content.Context
import android.os.Bundle

import com.vungle.ads.BannerAdListener
import com.vungle.ads.BaseAd
import com.vungle.ads.VungleAdSize
import com.vungle.ads.VungleAds
import com.vungle.ads.VungleBannerView
import com.vungle.ads.VungleError

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterContainer
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.ScopedLogger

/**
 * Vungle banner adapter implementation.
 * Handles banner ad loading, display, and lifecycle management.
 */
internal class VungleBannerAdapter(
    private val context: Context,
    adUnitId: String,
    private val adViewContainer: CloudXAdViewAdapterContainer,
    private val serverExtras: Bundle,
    private val adm: String,
    private val adViewSize: CloudXAdViewSize,
    private var listener: CloudXAdViewAdapterListener?
) : CloudXAdViewAdapter {

    /**
     * Tags every log line from this adapter with its class name and the ad unit ID; the ad unit ID
     * is used for nothing else here.
     */
    private val logger: ScopedLogger = CXLogger.forAdUnit("VungleBannerAdapter", adUnitId)

    /**
     * Set during load and cleared by destroy; it stays null if load returned early, so destroy
     * then has no view to tear down.
     */
    private var bannerView: VungleBannerView? = null

    /**
     * Each failure path reports through the listener and returns before any view is created, so
     * nothing is added to the container on error.
     */
    override fun load() {
        if (!VungleAds.isInitialized()) {
            logger.e("Vungle SDK not initialized")
            listener?.onError(
                CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError("Vungle SDK not initialized")
            )
            return
        }

        val vunglePlacementId = getVunglePlacementId(serverExtras)
        // Null and empty IDs are both rejected, and after this check the ID is a non-null String
        // for the rest of load.
        if (vunglePlacementId.isNullOrEmpty()) {
            logger.e("Vungle placement ID is null or empty")
            listener?.onError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Vungle placement ID is null or empty")
            )
            return
        }

        logger.d("Loading banner ad for Vungle placement: $vunglePlacementId")

        // Convert CloudXAdViewSize to VungleAdSize
        val bannerAdSize = when (adViewSize) {
            CloudXAdViewSize.Standard -> VungleAdSize.BANNER
            CloudXAdViewSize.MREC -> VungleAdSize.MREC
            else -> VungleAdSize.BANNER // Fallback to standard banner
        }

        // Sizes other than Standard and MREC have already been mapped to a standard banner by the
        // when above.
        val vungleBannerView = VungleBannerView(context, vunglePlacementId, bannerAdSize)
        // Stored before loading starts so that destroy can still detach and remove the view while
        // a load is pending.
        bannerView = vungleBannerView

        // Set listener with placement ID tracking
        vungleBannerView.setAdListener(createAdListener(vunglePlacementId, listener))

        // Center the banner content within the view
        vungleBannerView.setGravity(android.view.Gravity.CENTER)

        // The view goes into the container before load starts and stays there whether the load
        // succeeds or fails, until destroy removes it.
        adViewContainer.onAdd(vungleBannerView)

        logger.d("Starting to load banner ad for Vungle placement: $vunglePlacementId")
        // Loads from the markup given at construction; the outcome arrives later through
        // onAdLoaded or onAdFailedToLoad.
        vungleBannerView.load(adm)
    }

    /**
     * Can run before load or more than once: with no stored view, only the log and the listener
     * reset take effect. The placement ID is read again only for the log and may be null here.
     */
    override fun destroy() {
        val vunglePlacementId = getVunglePlacementId(serverExtras)
        logger.d("Destroying banner ad for Vungle placement: $vunglePlacementId")

        bannerView?.apply {
            // The callback object holds its own listener reference taken at load time, so clearing
            // the listener field alone would not stop events; detaching it from the view does.
            setAdListener(null)
            finishAd()
            adViewContainer.onRemove(this)
        }
        bannerView = null
        listener = null
    }

    /**
     * Captures the placement ID and the listener as they were when load ran, so later changes to
     * the listener field do not reach these callbacks.
     */
    private fun createAdListener(
        vunglePlacementId: String,
        adListener: CloudXAdViewAdapterListener?
    ): BannerAdListener {
        return object : BannerAdListener {
            override fun onAdLoaded(baseAd: BaseAd) {
                logger.d("Banner ad loaded for Vungle placement: $vunglePlacementId")
                adListener?.onLoad()
            }

            override fun onAdFailedToLoad(baseAd: BaseAd, adError: VungleError) {
                logger.e("Banner ad failed to load for Vungle placement $vunglePlacementId with error: ${adError.errorMessage} (${adError.code})")
                // Load failures use the default argument of convertToCloudXError, while play
                // failures below pass true.
                adListener?.onError(adError.convertToCloudXError())
            }

            /**
             * Start and leaving the application are only logged; no listener method is called for
             * them.
             */
            override fun onAdStart(baseAd: BaseAd) {
                logger.d("Banner ad started for Vungle placement: $vunglePlacementId")
            }

            override fun onAdImpression(baseAd: BaseAd) {
                logger.d("Banner ad impression logged for Vungle placement: $vunglePlacementId")
                // One Vungle impression produces two CloudX calls, onShow followed by
                // onImpression.
                adListener?.onShow()
                adListener?.onImpression()
            }

            override fun onAdFailedToPlay(baseAd: BaseAd, adError: VungleError) {
                logger.e("Banner ad failed to play for Vungle placement $vunglePlacementId with error: ${adError.errorMessage} (${adError.code})")
                adListener?.onError(adError.convertToCloudXError(true))
            }

            override fun onAdClicked(baseAd: BaseAd) {
                logger.d("Banner ad clicked for Vungle placement: $vunglePlacementId")
                adListener?.onClick()
            }

            override fun onAdLeftApplication(baseAd: BaseAd) {
                logger.d("Banner ad left application for Vungle placement: $vunglePlacementId")
            }

            override fun onAdEnd(baseAd: BaseAd) {
                logger.d("Banner ad ended for Vungle placement: $vunglePlacementId")
                // The end of the banner ad is reported to CloudX as onHide.
                adListener?.onHide()
            }
        }
    }
}
