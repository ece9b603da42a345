/*
 * Adapts a Meta RewardedInterstitialAd to the CloudX rewarded adapter contract. load() builds the
 * ad for the placement ID taken from the server extras and loads it from the bid markup. Meta
 * callbacks are forwarded to the CloudX listener. show() only displays an ad that has loaded and
 * is not invalidated. The onAdHiddenCalled flag is shared by the two dismissal callbacks and reset
 * on each load, so onHide fires at most once per load. destroy() releases the Meta ad and drops
 * the listener, so later callbacks reach nobody.
 */
package io.cloudx.adapter.meta

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.RewardedInterstitialAd
import com.facebook.ads.RewardedInterstitialAdExtendedListener
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.ScopedLogger
import io.cloudx.sdk.toCloudXError
import java.util.concurrent.atomic.AtomicBoolean

class MetaRewardedAdapter internal constructor(
    private val context: Context,
    adUnitId: String,
    private val serverExtras: Bundle,
    private val adm: String,
    private val reward: CloudXReward,
    private var listener: CloudXRewardedAdapterListener?,
) : CloudXRewardedAdapter {

    private val logger = CXLogger.forAdUnit("MetaRewardedAdapter", adUnitId)
    /**
     * Set by load() and cleared by destroy(); show() and isAdReady() read it to decide readiness.
     */
    private var ad: RewardedInterstitialAd? = null

    // Track whether onHide has been called to ensure it's only called once
    private val onAdHiddenCalled = AtomicBoolean(false)

    /**
     * A null or empty placement ID reports ADAPTER_INVALID_SERVER_EXTRAS and returns before any ad
     * is created. Otherwise the outcome arrives later through onAdLoaded or onError, not as a
     * return value.
     */
    override fun load() {
        val placementId = getMetaPlacementId(serverExtras)
        if (placementId.isNullOrEmpty()) {
            logger.e("Meta placement ID is null or empty")
            listener?.onError(
                toCloudXError(
                    error = CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS,
                    customMessage = "Meta placement ID is null or empty"
                )
            )
            return
        }

        // Reset the flag for new ad load
        onAdHiddenCalled.set(false)

        logger.d("Loading rewarded ad for Meta placement: $placementId")

        // The field is assigned as soon as the ad object exists, so while loading, ad is non-null
        // but isAdLoaded is still false.
        ad = RewardedInterstitialAd(context, placementId).apply {
            loadAd(
                buildLoadAdConfig()
                    .withAdListener(object : RewardedInterstitialAdExtendedListener {
                        // The error may be null and is passed as is to toCloudXError; this
                        // callback can fire during load or after a show attempt.
                        override fun onError(ad: Ad?, error: AdError?) {
                            logger.e("Rewarded ad error for Meta placement $placementId with error: ${error?.errorMessage} (${error?.errorCode})")
                            listener?.onError(toCloudXError(error))
                        }

                        override fun onAdLoaded(ad: Ad?) {
                            logger.d("Rewarded ad loaded successfully for Meta placement: $placementId")
                            listener?.onLoad()
                        }

                        override fun onAdClicked(ad: Ad?) {
                            logger.d("Rewarded ad clicked for Meta placement: $placementId")
                            listener?.onClick()
                        }

                        override fun onLoggingImpression(ad: Ad?) {
                            logger.d("Rewarded ad impression logged for Meta placement: $placementId")
                            listener?.onImpression()
                        }

                        override fun onRewardedInterstitialCompleted() {
                            logger.d("Rewarded ad completed for Meta placement: $placementId")
                            // The reward reported is the one given to the constructor, not a value
                            // taken from Meta.
                            listener?.onUserRewarded(reward)
                        }


                        override fun onRewardedInterstitialClosed() {
                            logger.d("Rewarded ad closed for Meta placement: $placementId")
                            // Only the first of closed or activity-destroyed wins the
                            // compareAndSet. For example, closed followed by destroyed yields
                            // exactly one onHide.
                            if (onAdHiddenCalled.compareAndSet(false, true)) {
                                listener?.onHide()
                            }
                        }

                        override fun onRewardedInterstitialActivityDestroyed() {
                            logger.d("Rewarded ad Activity destroyed for Meta placement: $placementId")
                            if (onAdHiddenCalled.compareAndSet(false, true)) {
                                listener?.onHide()
                            }
                        }
                    })
                    .withBid(adm)
                    .build()
            )
        }
    }

    /**
     * The placement ID is read again here only for logging. There are three outcomes: not loaded
     * gives ADAPTER_AD_NOT_READY; loaded but invalidated gives ADAPTER_AD_EXPIRED; otherwise the
     * ad is shown.
     */
    override fun show(activity: Activity) {
        val placementId = getMetaPlacementId(serverExtras)

        logger.d("Attempting to show rewarded ad for Meta placement: $placementId")

        val ad = this.ad
        if (ad != null && ad.isAdLoaded) {
            if (ad.isAdInvalidated) {
                logger.w("Rewarded ad invalidated for Meta placement: $placementId")
                listener?.onError(
                    toCloudXError(
                        error = CloudXErrorCode.ADAPTER_AD_EXPIRED,
                        customMessage = "Rewarded ad is invalidated"
                    )
                )
                return
            }

            logger.d("Showing rewarded ad for Meta placement: $placementId")
            ad.show()
            // onShow is reported as soon as ad.show() returns, not from a Meta callback.
            listener?.onShow()
        } else {
            logger.w("Rewarded ad not ready to show for Meta placement: $placementId (ad not loaded)")
            listener?.onError(
                toCloudXError(
                    error = CloudXErrorCode.ADAPTER_AD_NOT_READY,
                    customMessage = "Rewarded ad is not loaded"
                )
            )
        }
    }

    override fun isAdReady(): Boolean {
        // Matches show()'s checks. A null ad makes both comparisons fail, so the result is false.
        return ad?.isAdLoaded == true && ad?.isAdInvalidated == false
    }

    override fun destroy() {
        val placementId = getMetaPlacementId(serverExtras)
        logger.d("Destroying rewarded ad for Meta placement: $placementId")
        ad?.destroy()
        ad = null
        // Clearing the listener silences every later Meta callback, including ones from an ad
        // still on screen.
        listener = null
    }
}
