/*
 * Connects one InMobi rewarded placement to the CloudX rewarded-adapter contract. load() first
 * checks that the InMobi SDK is initialized and that the server extras carry a usable placement
 * id. It then creates the InMobi object with a listener bound to that id and to the adapter
 * listener of that moment, and passes InMobi the bid markup. InMobi's callbacks become CloudX
 * listener events, while the fetch, will-display and left-application callbacks are only logged.
 * show() and isAdReady() both read the rewardedAd field, so load() must run and get past its
 * checks first.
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
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.ScopedLogger
import io.cloudx.sdk.toCloudXError

/**
 * Adapter for one InMobi rewarded ad. InMobi serves rewarded placements through InMobiInterstitial,
 * so this follows InMobiInterstitialAdapter: load() builds the ad and starts the load, show()
 * presents it once it is ready, and destroy() drops the ad and the listener field. When InMobi
 * unlocks the rewards, the listener gets the [reward] this adapter was created with; the rewards
 * InMobi passes are only logged.
 */
internal class InMobiRewardedAdapter(
    private val context: Context,
    adUnitId: String,
    private val serverExtras: Bundle,
    private val adm: String,
    private val reward: CloudXReward,
    listener: CloudXRewardedAdapterListener?
) : CloudXRewardedAdapter {

    /**
     * Every message from this adapter is tagged with the ad unit id it was created for.
     */
    private val logger: ScopedLogger = CXLogger.forAdUnit("InMobiRewardedAdapter", adUnitId)
    /**
     * Stays null until load() passes both of its checks. show() and isAdReady() treat null as not
     * ready.
     */
    private var rewardedAd: InMobiInterstitial? = null
    /**
     * Mutable so that destroy() can clear it. Used only by load() and show() errors; InMobi
     * callbacks use the listener captured when load() runs.
     */
    private var listener: CloudXRewardedAdapterListener? = listener

    override fun load() {
        // This check comes before the extras are read. A failure returns before any InMobi object
        // is created, so rewardedAd keeps its previous value.
        if (!InMobiSdk.isSDKInitialized()) {
            logger.e("InMobi SDK not initialized")
            listener?.onError(
                CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError(
                    "InMobi SDK not initialized"
                )
            )
            return
        }

        val placementId = serverExtras.getInMobiPlacementId()
        // As for interstitials, the placement id must parse as a positive Long, or no InMobi object
        // is created.
        if (placementId == null || placementId <= 0L) {
            logger.e("InMobi placement ID is null or invalid")
            listener?.onError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    "InMobi placement ID is null or invalid"
                )
            )
            return
        }

        logger.d("Loading rewarded ad for InMobi placement: $placementId")

        // A second load() replaces rewardedAd with a new object, but the earlier object keeps its
        // own listener.
        rewardedAd = InMobiInterstitial(
            context, placementId, createAdListener(placementId, listener)
        ).also {
            // The extras are set before load() is called, so they apply to this request.
            it.setExtras(getInMobiExtras())
            // Kotlin's toByteArray encodes the markup as UTF-8. The result of the load comes back
            // only through onAdLoadSucceeded or onAdLoadFailed.
            it.load(adm.toByteArray())
        }
    }

    override fun show(activity: Activity) {
        // Used only for logging and not validated here. It can be null when the extras lack a
        // valid id.
        val placementId = serverExtras.getInMobiPlacementId()
        logger.d("Attempting to show rewarded ad for InMobi placement: $placementId")

        // A null ad (load never ran, failed its checks, or destroy ran) and an ad that is not yet
        // ready both take the not-ready branch.
        if (rewardedAd?.isReady == true) {
            logger.d("Showing rewarded ad for InMobi placement: $placementId")
            // The display is reported later by onAdDisplayed, not here.
            rewardedAd?.show()
        } else {
            logger.w("Rewarded ad not ready to show for InMobi placement: $placementId")
            // After destroy() this listener is null, so the error reaches no one.
            listener?.onError(
                CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError(
                    "Rewarded ad is not loaded or ready to play"
                )
            )
        }
    }

    override fun isAdReady(): Boolean {
        return rewardedAd?.isReady == true
    }

    override fun destroy() {
        val placementId = serverExtras.getInMobiPlacementId()
        logger.d("Destroying rewarded ad for InMobi placement: $placementId")
        // After this, isAdReady() returns false and show() takes the not-ready branch.
        rewardedAd = null
        listener = null
    }

    private fun createAdListener(
        inmobiPlacementId: Long,
        adapterListener: CloudXRewardedAdapterListener?
    ): InterstitialAdEventListener {
        return object : InterstitialAdEventListener() {
            /**
             * Fetch results are only logged. The adapter listener learns the load outcome only
             * from onAdLoadSucceeded or onAdLoadFailed.
             */
            override fun onAdFetchSuccessful(ad: InMobiInterstitial, info: AdMetaInfo) {
                logger.d("Rewarded ad fetch successful for InMobi placement: $inmobiPlacementId")
            }

            override fun onAdFetchFailed(ad: InMobiInterstitial, status: InMobiAdRequestStatus) {
                logger.e("Rewarded ad fetch failed for InMobi placement $inmobiPlacementId: ${status.message}")
            }

            override fun onAdLoadSucceeded(ad: InMobiInterstitial, info: AdMetaInfo) {
                logger.d("Rewarded ad loaded successfully for InMobi placement: $inmobiPlacementId")
                adapterListener?.onLoad()
            }

            override fun onAdLoadFailed(ad: InMobiInterstitial, status: InMobiAdRequestStatus) {
                logger.e("Rewarded ad failed to load for InMobi placement $inmobiPlacementId with error: ${status.message} (${status.statusCode})")
                // The InMobi status is converted, so the CloudX error reflects InMobi's reason
                // rather than one fixed code.
                adapterListener?.onError(status.convertToCloudXError())
            }

            override fun onAdWillDisplay(ad: InMobiInterstitial) {
                logger.d("Rewarded ad will display for InMobi placement: $inmobiPlacementId")
            }

            override fun onAdDisplayed(ad: InMobiInterstitial, info: AdMetaInfo) {
                logger.d("Rewarded ad displayed for InMobi placement: $inmobiPlacementId")
                adapterListener?.onShow()
            }

            /**
             * This callback carries no status, so a fixed ADAPTER_DISPLAY_FAILED error is sent.
             */
            override fun onAdDisplayFailed(ad: InMobiInterstitial) {
                logger.e("Rewarded ad failed to display for InMobi placement: $inmobiPlacementId")
                adapterListener?.onError(
                    CloudXErrorCode.ADAPTER_DISPLAY_FAILED.toCloudXError(
                        "Rewarded ad failed to display"
                    )
                )
            }

            override fun onAdImpression(ad: InMobiInterstitial) {
                logger.d("Rewarded ad impression logged for InMobi placement: $inmobiPlacementId")
                // onShow and onImpression come from two separate InMobi callbacks, so either one
                // can arrive without the other.
                adapterListener?.onImpression()
            }

            override fun onAdClicked(ad: InMobiInterstitial, params: Map<Any, Any>?) {
                logger.d("Rewarded ad clicked for InMobi placement: $inmobiPlacementId")
                adapterListener?.onClick()
            }

            override fun onUserLeftApplication(ad: InMobiInterstitial) {
                logger.d("Rewarded ad, user left application for InMobi placement: $inmobiPlacementId")
            }

            /**
             * InMobi unlocks the rewards when the video completes, before the ad is dismissed, so
             * the listener hears onUserRewarded before onHide.
             */
            override fun onRewardsUnlocked(ad: InMobiInterstitial, rewards: Map<Any, Any>?) {
                logger.d("Rewarded ad rewards unlocked for InMobi placement $inmobiPlacementId: $rewards")
                // The same reward object is sent every time this callback fires, whatever amounts
                // InMobi reports.
                adapterListener?.onUserRewarded(reward)
            }

            override fun onAdDismissed(ad: InMobiInterstitial) {
                logger.d("Rewarded ad dismissed for InMobi placement: $inmobiPlacementId")
                // Dismissal is the only callback that produces onHide.
                adapterListener?.onHide()
            }
        }
    }
}
