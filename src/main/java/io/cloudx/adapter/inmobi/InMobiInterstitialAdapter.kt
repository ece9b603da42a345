/*
 * Wraps an InMobi interstitial so the CloudX SDK can load, show and release it through the
 * CloudXInterstitialAdapter contract. load checks that the InMobi SDK is initialized and that the
 * server extras carry a positive placement ID. It then builds an InMobiInterstitial, attaches
 * partner extras and loads it from the adm markup bytes. Results arrive later through the event
 * listener made in createAdListener, which turns InMobi callbacks into onLoad, onError, onShow,
 * onImpression, onClick and onHide on the CloudX listener. show and isAdReady depend on load
 * having created the ad, and destroy clears the ad and listener references.
 */
package io.cloudx.adapter.inmobi

import android.app.Activity
import android.content.Context
import android.os.Bundle

import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiInterstitial
import com.inmobi.ads.listeners.InterstitialAdEventListener
import com.inmobi.sdk.InMobiSdk

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.ScopedLogger
import io.cloudx.sdk.toCloudXError

/**
 * Holds at most one interstitial per instance; adUnitId is used only to scope log output, and adm
 * is the bid markup handed to InMobi on load.
 */
internal class InMobiInterstitialAdapter(
    private val context: Context,
    adUnitId: String,
    private val serverExtras: Bundle,
    private val adm: String,
    listener: CloudXInterstitialAdapterListener?
) : CloudXInterstitialAdapter {

    private val logger: ScopedLogger = CXLogger.forAdUnit("InMobiInterstitialAdapter", adUnitId)
    /**
     * Null until load gets past both checks, and set back to null by destroy; show and isAdReady
     * treat null as not ready.
     */
    private var interstitialAd: InMobiInterstitial? = null
    /**
     * Kept as a var so destroy can drop it; the setup failures in load and the not-ready error in
     * show are reported through this field.
     */
    private var listener: CloudXInterstitialAdapterListener? = listener

    override fun load() {
        // Fails fast without building an ad; each failure path in load reports one onError and
        // returns.
        if (!InMobiSdk.isSDKInitialized()) {
            logger.e("InMobi SDK not initialized")
            listener?.onError(
                CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError(
                    "InMobi SDK not initialized"
                )
            )
            return
        }

        // The ID is read as a string and parsed to Long: a missing key or text such as "abc" gives
        // null, "0" parses but is rejected here, and "12345" passes.
        val placementId = serverExtras.getInMobiPlacementId()
        if (placementId == null || placementId <= 0L) {
            logger.e("InMobi placement ID is null or invalid")
            listener?.onError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    "InMobi placement ID is null or invalid"
                )
            )
            return
        }

        logger.d("Loading interstitial ad for InMobi placement: $placementId")

        // The callback object captures the listener value passed in at this point, so its events
        // go to the listener the field held when load ran.
        interstitialAd = InMobiInterstitial(
            context, placementId, createAdListener(placementId, listener)
        ).also {
            // Extras are set before the load call, so they hold the partner name and adapter
            // version from getInMobiExtras.
            it.setExtras(getInMobiExtras())
            // The markup string is turned into bytes with Kotlin's default UTF-8; success or
            // failure comes back later through onAdLoadSucceeded or onAdLoadFailed.
            it.load(adm.toByteArray())
        }
    }

    /**
     * Reports ADAPTER_AD_NOT_READY instead of showing when no ad exists or InMobi says it is not
     * ready; after a show call, onShow or the display-failure error comes later from the
     * callbacks.
     */
    override fun show(activity: Activity) {
        val placementId = serverExtras.getInMobiPlacementId()
        logger.d("Attempting to show interstitial ad for InMobi placement: $placementId")

        if (interstitialAd?.isReady == true) {
            logger.d("Showing interstitial ad for InMobi placement: $placementId")
            interstitialAd?.show()
        } else {
            logger.w("Interstitial ad not ready to show for InMobi placement: $placementId")
            listener?.onError(
                CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError(
                    "Interstitial ad is not loaded or ready to play"
                )
            )
        }
    }

    override fun isAdReady(): Boolean {
        return interstitialAd?.isReady == true
    }

    /**
     * Only clears the two references held by this adapter; the placement ID is read again here
     * just for the log line.
     */
    override fun destroy() {
        val placementId = serverExtras.getInMobiPlacementId()
        logger.d("Destroying interstitial ad for InMobi placement: $placementId")
        interstitialAd = null
        listener = null
    }

    private fun createAdListener(
        inmobiPlacementId: Long,
        adapterListener: CloudXInterstitialAdapterListener?
    ): InterstitialAdEventListener {
        return object : InterstitialAdEventListener() {
            /**
             * Fetch callbacks are only logged; the CloudX listener learns the load result from
             * onAdLoadSucceeded and onAdLoadFailed.
             */
            override fun onAdFetchSuccessful(ad: InMobiInterstitial, info: AdMetaInfo) {
                logger.d("Interstitial ad fetch successful for InMobi placement: $inmobiPlacementId")
            }

            override fun onAdFetchFailed(ad: InMobiInterstitial, status: InMobiAdRequestStatus) {
                logger.e("Interstitial ad fetch failed for InMobi placement $inmobiPlacementId: ${status.message}")
            }

            override fun onAdLoadSucceeded(ad: InMobiInterstitial, info: AdMetaInfo) {
                logger.d("Interstitial ad loaded successfully for InMobi placement: $inmobiPlacementId")
                adapterListener?.onLoad()
            }

            override fun onAdLoadFailed(ad: InMobiInterstitial, status: InMobiAdRequestStatus) {
                logger.e("Interstitial ad failed to load for InMobi placement $inmobiPlacementId with error: ${status.message} (${status.statusCode})")
                // The status goes through convertToCloudXError, so the CloudX error carries a
                // mapped code plus the raw InMobi code and message.
                adapterListener?.onError(status.convertToCloudXError())
            }

            /**
             * Only onAdDisplayed, not this earlier stage, triggers onShow.
             */
            override fun onAdWillDisplay(ad: InMobiInterstitial) {
                logger.d("Interstitial ad will display for InMobi placement: $inmobiPlacementId")
            }

            override fun onAdDisplayed(ad: InMobiInterstitial, info: AdMetaInfo) {
                logger.d("Interstitial ad displayed for InMobi placement: $inmobiPlacementId")
                adapterListener?.onShow()
            }

            override fun onAdDisplayFailed(ad: InMobiInterstitial) {
                logger.e("Interstitial ad failed to display for InMobi placement: $inmobiPlacementId")
                adapterListener?.onError(
                    CloudXErrorCode.ADAPTER_DISPLAY_FAILED.toCloudXError(
                        "Interstitial ad failed to display"
                    )
                )
            }

            override fun onAdImpression(ad: InMobiInterstitial) {
                logger.d("Interstitial ad impression logged for InMobi placement: $inmobiPlacementId")
                adapterListener?.onImpression()
            }

            override fun onAdClicked(ad: InMobiInterstitial, params: Map<Any, Any>?) {
                logger.d("Interstitial ad clicked for InMobi placement: $inmobiPlacementId")
                adapterListener?.onClick()
            }

            override fun onUserLeftApplication(ad: InMobiInterstitial) {
                logger.d("Interstitial ad, user left application for InMobi placement: $inmobiPlacementId")
            }

            override fun onAdDismissed(ad: InMobiInterstitial) {
                logger.d("Interstitial ad dismissed for InMobi placement: $inmobiPlacementId")
                adapterListener?.onHide()
            }

            /**
             * Interstitials pass no reward on to the listener; a reward event is only logged as a
             * warning.
             */
            override fun onRewardsUnlocked(ad: InMobiInterstitial, rewards: Map<Any, Any>?) {
                logger.w("Unexpected reward on interstitial ad (not supported): $rewards")
            }
        }
    }
}
