/*
 * Bridges a bid-based Mintegral rewarded video into the CloudX rewarded adapter contract. load
 * checks SDK state, then the placement and unit ids from serverExtras, then the adm bid token, and
 * reports the first failing check through listener.onError. If all pass, it gets a handler from
 * MintegralHandlerCache, attaches the inner listener and calls loadFromBid. Mintegral callbacks
 * then reach the inner listener, which turns them into CloudX load, show, impression, click,
 * reward, hide and error events. show and isAdReady depend on the handler stored by load, and
 * destroy clears both handler and listener.
 */
package io.cloudx.adapter.mintegral

import android.app.Activity
import android.content.Context
import android.os.Bundle

import com.mbridge.msdk.out.MBBidRewardVideoHandler
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.RewardInfo
import com.mbridge.msdk.out.RewardVideoListener

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.toCloudXError

/**
 * Rewarded adapter implementation for Mintegral network.
 * Uses the bidding API: MBBidRewardVideoHandler.
 */
internal class MintegralRewardedAdapter(
    private val context: Context,
    adUnitId: String,
    private val serverExtras: Bundle,
    private val adm: String,
    private val reward: CloudXReward,
    private var listener: CloudXRewardedAdapterListener?
) : CloudXRewardedAdapter {

    /**
     * Tagged with the CloudX ad unit id so log lines can be matched to the unit that requested
     * them.
     */
    private val logger = CXLogger.forAdUnit("MintegralRewardedAdapter", adUnitId)
    /**
     * Stays null until load passes every check, and destroy resets it to null; show reports
     * ADAPTER_AD_NOT_READY while it is null.
     */
    private var adHandler: MBBidRewardVideoHandler? = null

    override fun load() {
        // Check if Mintegral SDK is initialized
        if (!isMintegralSdkInitialized()) {
            logger.e("Mintegral SDK not initialized")
            // Each failed check reports one error and returns early, so no handler is requested
            // and no load starts.
            listener?.onError(
                CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError(
                    "Mintegral SDK not initialized"
                )
            )
            return
        }

        // Extract configuration using Bundle extensions
        val placementId = serverExtras.getMintegralPlacementId()
        val unitId = serverExtras.getMintegralAdUnitId()

        // isNullOrEmpty also smart-casts placementId, and unitId below, to non-null String, which
        // the cache call and the listener constructor need.
        if (placementId.isNullOrEmpty()) {
            logger.e("Mintegral placement ID is null or empty")
            listener?.onError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    "Mintegral placement ID is null or empty"
                )
            )
            return
        }

        if (unitId.isNullOrEmpty()) {
            logger.e("Mintegral ad unit ID is null or empty")
            listener?.onError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    "Mintegral ad unit ID is null or empty"
                )
            )
            return
        }

        // adm is non-null by type, so only emptiness is checked here.
        if (adm.isEmpty()) {
            logger.e("Mintegral bid token (adm) is empty")
            listener?.onError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    "Mintegral bid token (adm) is empty"
                )
            )
            return
        }

        logger.d("Loading rewarded ad for Mintegral placement: $placementId, adUnit: $unitId")

        // Get or create handler from cache
        adHandler = MintegralHandlerCache.getOrCreateRewardedHandler(context, placementId, unitId)
        // The listener is attached before loadFromBid so that load callbacks reach it; it holds
        // placementId only for logging.
        adHandler?.setRewardVideoListener(MintegralRewardedVideoListener(placementId))

        // Load ad with bid token
        logger.d("Starting to load rewarded ad from bid for Mintegral placement: $placementId")
        // load returns without signalling; the outcome arrives later through onVideoLoadSuccess or
        // onVideoLoadFail.
        adHandler?.loadFromBid(adm)
    }

    override fun show(activity: Activity) {
        // Read again from serverExtras only for logging and may be null here.
        val placementId = serverExtras.getMintegralPlacementId()
        logger.d("Attempting to show rewarded ad for Mintegral placement: $placementId")

        if (adHandler == null) {
            logger.w("Rewarded ad handler is null")
            listener?.onError(
                CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError(
                    "Rewarded ad handler is null"
                )
            )
            return
        }

        // Comparing the nullable Boolean with true turns a null handler or a false flag into the
        // not-ready branch.
        if (adHandler?.isBidReady == true) {
            logger.d("Showing rewarded ad for Mintegral placement: $placementId")
            adHandler?.showFromBid(activity)
        } else {
            logger.w("Rewarded ad is not ready to show (isBidReady=false)")
            listener?.onError(
                CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError(
                    "Rewarded ad is not ready to show (isBidReady=false)"
                )
            )
        }
    }

    /**
     * Returns false before load, after destroy, and while Mintegral reports the bid as not ready.
     */
    override fun isAdReady(): Boolean {
        return adHandler?.isBidReady == true
    }

    override fun destroy() {
        val placementId = serverExtras.getMintegralPlacementId()
        logger.d("Destroying rewarded ad for Mintegral placement: $placementId")
        // After this, every listener?. call in the callbacks does nothing, so Mintegral events
        // that arrive later are dropped.
        adHandler = null
        listener = null
    }

    /**
     * Internal RewardVideoListener implementation that bridges Mintegral callbacks to CloudX listener interface.
     */
    private inner class MintegralRewardedVideoListener(private val placementId: String) :
        RewardVideoListener {

        /**
         * CloudX onLoad is tied to this video-ready callback, not to onLoadSuccess. The creative
         * id is read only for the log line.
         */
        override fun onVideoLoadSuccess(ids: MBridgeIds) {
            val creativeId = adHandler?.creativeIdWithUnitId
            logger.d("Rewarded video loaded for Mintegral placement: $placementId, creativeId: $creativeId")
            listener?.onLoad()
        }

        /**
         * No CloudX event is sent here; only the video-ready callback signals load.
         */
        override fun onLoadSuccess(ids: MBridgeIds) {
            // This is called after campaign info is loaded
            logger.d("Rewarded campaign loaded for Mintegral placement: $placementId")
        }

        override fun onVideoLoadFail(ids: MBridgeIds, errorMsg: String?) {
            logger.e("Rewarded video failed to load for Mintegral placement $placementId: $errorMsg")
            // The raw text is classified by toMintegralError; for example, "load timeout" becomes
            // ADAPTER_TIMEOUT.
            listener?.onError(errorMsg.toMintegralError())
        }

        override fun onAdShow(ids: MBridgeIds) {
            logger.d("Rewarded ad displayed for Mintegral placement: $placementId")
            // One Mintegral show callback produces both onShow and onImpression, in that order.
            listener?.onShow()
            listener?.onImpression()
        }

        override fun onShowFail(ids: MBridgeIds, errorMsg: String?) {
            logger.e("Rewarded ad failed to show for Mintegral placement $placementId: $errorMsg")
            // Display failures always use ADAPTER_DISPLAY_FAILED instead of the text mapping; a
            // null message becomes "[Mintegral] Ad display failed".
            listener?.onError(
                CloudXErrorCode.ADAPTER_DISPLAY_FAILED.toCloudXError(
                    "[Mintegral] ${errorMsg ?: "Ad display failed"}"
                )
            )
        }

        override fun onVideoAdClicked(ids: MBridgeIds) {
            logger.d("Rewarded ad clicked for Mintegral placement: $placementId")
            listener?.onClick()
        }

        override fun onAdClose(ids: MBridgeIds, rewardInfo: RewardInfo?) {
            // A null rewardInfo counts as an incomplete view, so no reward is granted.
            val isComplete = rewardInfo?.isCompleteView == true
            logger.d("Rewarded ad closed for Mintegral placement: $placementId, isCompleteView: $isComplete")

            // Notify reward if complete
            if (isComplete) {
                // Grants the reward given at construction, not anything in RewardInfo. The reward
                // is sent before onHide.
                listener?.onUserRewarded(reward)
            }

            listener?.onHide()
        }

        /**
         * Only logged; completion is judged from RewardInfo in onAdClose.
         */
        override fun onVideoComplete(ids: MBridgeIds) {
            logger.d("Rewarded video complete for Mintegral placement: $placementId")
        }

        /**
         * Only logged.
         */
        override fun onEndcardShow(ids: MBridgeIds) {
            logger.d("Rewarded endcard displayed for Mintegral placement: $placementId")
        }
    }
}
