/*
 * Loads and shows a Mintegral bid interstitial through the CloudX interstitial adapter contract.
 * load checks SDK state, the server extras and the bid markup, gets a handler for the placement
 * and unit pair from MintegralHandlerCache, attaches a new listener and loads from the bid. show
 * and isAdReady depend on that handler and its isBidReady flag. The inner listener turns Mintegral
 * events into CloudX callbacks. destroy clears the handler reference and the listener without
 * releasing the handler, which may be shared through the cache.
 */
package io.cloudx.adapter.mintegral

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.mbridge.msdk.newinterstitial.out.MBBidNewInterstitialHandler
import com.mbridge.msdk.newinterstitial.out.NewInterstitialListener
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.RewardInfo
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.ScopedLogger
import io.cloudx.sdk.toCloudXError

/**
 * Mintegral Interstitial adapter implementation.
 * Implements CloudXInterstitialAdapter interface to work with CloudX's adapter system.
 */
class MintegralInterstitialAdapter(
    private val context: Context,
    adUnitId: String,
    private val serverExtras: Bundle,
    private val adm: String,
    private var listener: CloudXInterstitialAdapterListener?
) : CloudXInterstitialAdapter {

    /**
     * Scoped to the CloudX ad unit ID for every log line from this adapter.
     */
    private val logger: ScopedLogger = CXLogger.forAdUnit("MintegralInterstitialAdapter", adUnitId)
    /**
     * Set only by a load that passes every check. While it is null, show reports not-ready and
     * isAdReady returns false.
     */
    private var adHandler: MBBidNewInterstitialHandler? = null

    /**
     * Checks run in this order: SDK initialization, placement ID, Mintegral unit ID, then bid
     * markup. The first failure reports one error and returns before any handler is fetched.
     */
    override fun load() {
        if (!isMintegralSdkInitialized()) {
            logger.e("Mintegral SDK not initialized")
            listener?.onError(
                CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError(
                    message = "Mintegral SDK not initialized"
                )
            )
            return
        }

        val placementId = serverExtras.getMintegralPlacementId()
        val unitId = serverExtras.getMintegralAdUnitId()

        if (placementId.isNullOrEmpty()) {
            logger.e("Mintegral placement ID is null or empty")
            listener?.onError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    message = "Mintegral placement ID is null or empty"
                )
            )
            return
        }

        if (unitId.isNullOrEmpty()) {
            logger.e("Mintegral ad unit ID is null or empty")
            listener?.onError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    message = "Mintegral ad unit ID is null or empty"
                )
            )
            return
        }

        if (adm.isEmpty()) {
            logger.e("Mintegral bid token (adm) is empty")
            listener?.onError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    message = "Mintegral bid token (adm) is empty"
                )
            )
            return
        }

        logger.d("Loading interstitial ad for Mintegral placement: $placementId, adUnit: $unitId")

        // Get or create interstitial handler from cache
        val handler = MintegralHandlerCache.getOrCreateInterstitialHandler(
            context,
            placementId,
            unitId
        )
        // Stored before loading starts so show and isAdReady read the same handler that receives
        // the bid.
        adHandler = handler

        // Set listener on handler
        handler.setInterstitialVideoListener(MintegralInterstitialListener(placementId))

        // Start loading from bid response
        logger.d("Starting to load interstitial ad from bid for Mintegral placement: $placementId")
        // Loading is asynchronous; success is signalled through onResourceLoadSuccess, failure
        // through onResourceLoadFail.
        handler.loadFromBid(adm)
    }

    /**
     * There are two guards, each reporting ADAPTER_AD_NOT_READY and returning without using the
     * activity. The first catches a missing handler (no load, failed check, or destroyed); the
     * second catches a handler that is not yet bid-ready.
     */
    override fun show(activity: Activity) {
        val placementId = serverExtras.getMintegralPlacementId()
        logger.d("Attempting to show interstitial ad for Mintegral placement: $placementId")

        val handler = adHandler
        if (handler == null) {
            logger.w("Interstitial ad handler is null")
            listener?.onError(
                CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError(
                    message = "Interstitial ad handler is null"
                )
            )
            return
        }

        if (!handler.isBidReady) {
            logger.w("Interstitial ad is not ready to show (isBidReady=false)")
            listener?.onError(
                CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError(
                    message = "Interstitial ad is not ready to show (isBidReady=false)"
                )
            )
            return
        }

        logger.d("Showing interstitial ad for Mintegral placement: $placementId")
        // The display outcome comes back through onAdShow or onShowFail.
        handler.showFromBid(activity)
    }

    /**
     * Returns false when no handler exists; otherwise it returns the handler's current isBidReady.
     */
    override fun isAdReady(): Boolean {
        return adHandler?.isBidReady ?: false
    }

    /**
     * After this, show reports not-ready and listener callbacks reach no CloudX listener.
     */
    override fun destroy() {
        val placementId = serverExtras.getMintegralPlacementId()
        logger.d("Destroying interstitial ad for Mintegral placement: $placementId")

        // Don't release the shared handler, just clear reference
        adHandler = null
        listener = null
    }

    /**
     * As an inner class, it reads the outer listener and adHandler at callback time.
     */
    private inner class MintegralInterstitialListener(
        private val placementId: String
    ) : NewInterstitialListener {

        /**
         * Campaign success is only logged; onLoad waits until resources have loaded.
         */
        override fun onLoadCampaignSuccess(ids: MBridgeIds?) {
            logger.d("Interstitial campaign loaded for Mintegral placement: $placementId")
        }

        /**
         * This is the only place onLoad is signalled; the creative ID is read just for logging.
         */
        override fun onResourceLoadSuccess(ids: MBridgeIds?) {
            val creativeId = adHandler?.creativeIdWithUnitId
            logger.d("Interstitial ad resources loaded for Mintegral placement: $placementId, creativeId: $creativeId")
            listener?.onLoad()
        }

        override fun onResourceLoadFail(ids: MBridgeIds?, errorMsg: String?) {
            logger.e("Interstitial ad failed to load for Mintegral placement $placementId: $errorMsg")
            // A null errorMsg is passed through; toMintegralError builds the CloudX error.
            listener?.onError(errorMsg.toMintegralError())
        }

        override fun onAdShow(ids: MBridgeIds?) {
            logger.d("Interstitial ad displayed for Mintegral placement: $placementId")
            listener?.onShow()
            // One show event produces both onShow and onImpression, in that order.
            listener?.onImpression()
        }

        /**
         * Show failures use ADAPTER_DISPLAY_FAILED with the Mintegral message prefixed. A null
         * message falls back to fixed text, giving "[Mintegral] Ad display failed".
         */
        override fun onShowFail(ids: MBridgeIds?, errorMsg: String?) {
            logger.e("Interstitial ad failed to show for Mintegral placement $placementId: $errorMsg")
            listener?.onError(
                CloudXErrorCode.ADAPTER_DISPLAY_FAILED.toCloudXError(
                    message = "[Mintegral] ${errorMsg ?: "Ad display failed"}"
                )
            )
        }

        override fun onAdClicked(ids: MBridgeIds?) {
            logger.d("Interstitial ad clicked for Mintegral placement: $placementId")
            listener?.onClick()
        }

        /**
         * rewardInfo is ignored; a close maps only to onHide.
         */
        override fun onAdClose(ids: MBridgeIds?, rewardInfo: RewardInfo?) {
            logger.d("Interstitial ad closed for Mintegral placement: $placementId")
            listener?.onHide()
        }

        /**
         * Video completion and end-card display are only logged.
         */
        override fun onVideoComplete(ids: MBridgeIds?) {
            logger.d("Interstitial video complete for Mintegral placement: $placementId")
        }

        override fun onAdCloseWithNIReward(ids: MBridgeIds?, rewardInfo: RewardInfo?) {
            // Rewards aren't supported for interstitials; the event is only logged.
            logger.w("Unexpected reward on interstitial ad (not supported): $rewardInfo")
        }

        override fun onEndcardShow(ids: MBridgeIds?) {
            logger.d("Interstitial endcard displayed for Mintegral placement: $placementId")
        }
    }
}
