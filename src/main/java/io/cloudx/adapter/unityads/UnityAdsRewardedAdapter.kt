/*
 * Connects a Unity Ads rewarded ad to the CloudX rewarded adapter contract. load first checks that
 * the SDK is initialized and that the server extras hold a placement ID, and only then starts a
 * Unity load. A successful load stores the ad in rewardedAd. That field is the only state
 * isAdReady reads, and expiry, show and destroy all clear it. show needs a prior successful load,
 * uses the ad once and passes Unity show callbacks to the listener. The reward is reported only
 * when the ad completes.
 */
package io.cloudx.adapter.unityads

import android.app.Activity
import android.os.Bundle

import com.unity3d.ads.LoadConfiguration
import com.unity3d.ads.LoadListener
import com.unity3d.ads.MediationInfo
import com.unity3d.ads.RewardedAd
import com.unity3d.ads.RewardedShowListener
import com.unity3d.ads.ShowConfiguration
import com.unity3d.ads.ShowFinishState
import com.unity3d.ads.UnityAds
import com.unity3d.ads.UnityAdsError

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.toCloudXError

internal class UnityAdsRewardedAdapter(
    adUnitId: String,
    private val serverExtras: Bundle,
    private val adm: String,
    private val reward: CloudXReward,
    private var listener: CloudXRewardedAdapterListener?
) : CloudXRewardedAdapter {

    private val logger = CXLogger.forAdUnit("UnityAdsRewardedAdapter", adUnitId)
    private var rewardedAd: RewardedAd? = null

    /**
     * Reports "cloudx" as the mediator and passes AdapterVersion for both version fields.
     */
    private fun mediationInfo() = MediationInfo("cloudx", AdapterVersion, AdapterVersion)

    override fun load() {
        // Fails at once with ADAPTER_NOT_INITIALIZED instead of calling RewardedAd.load, so
        // initialization must finish before any load.
        if (!UnityAds.isInitialized()) {
            logger.e("Unity Ads SDK not initialized")
            listener?.onError(CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError("Unity Ads SDK not initialized"))
            return
        }

        val placementId = serverExtras.getUnityAdsPlacementId()
        // Both a missing key and an empty value end the load here with
        // ADAPTER_INVALID_SERVER_EXTRAS, and no Unity request is made.
        if (placementId.isNullOrEmpty()) {
            logger.e("Unity Ads placement ID is null or empty")
            listener?.onError(CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Unity Ads placement ID is null or empty"))
            return
        }

        logger.d("Loading rewarded ad for Unity Ads placement: $placementId")

        // The adm markup from the constructor is sent with the placement, along with the mediation
        // info.
        val config = LoadConfiguration.Builder(placementId)
            .withAdMarkup(adm)
            .withMediationInfo(mediationInfo())
            .build()

        RewardedAd.load(config, object : LoadListener<RewardedAd> {
            override fun onAdLoaded(unityAd: RewardedAd?, error: UnityAdsError?) {
                // Success needs a non-null ad and a null error, and any other mix counts as a
                // failure. A failure with a null error falls back to a generic
                // ADAPTER_INTERNAL_ERROR.
                if (unityAd != null && error == null) {
                    logger.d("Rewarded ad loaded for Unity Ads placement: $placementId")
                    rewardedAd = unityAd
                    // Expiry clears the stored ad, so isAdReady turns false and a later show
                    // reports ADAPTER_AD_NOT_READY instead of playing the expired ad.
                    unityAd.setOnAdExpired {
                        logger.d("Rewarded ad expired for Unity Ads placement: $placementId")
                        rewardedAd = null
                    }
                    listener?.onLoad()
                } else {
                    logger.e("Rewarded ad failed to load for Unity Ads placement $placementId: ${error?.message}")
                    listener?.onError(
                        error?.toCloudXError()
                            ?: CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError("[Unity Ads] Unknown load error")
                    )
                }
            }
        })
    }

    override fun show(activity: Activity) {
        // Copying the field into a local lets the field be cleared before playback without losing
        // the ad that is about to be shown.
        val ad = rewardedAd
        if (ad == null) {
            logger.w("Rewarded ad not ready to show")
            listener?.onError(CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError("Rewarded ad is not loaded or ready to play"))
            return
        }

        logger.d("Showing rewarded ad")
        // A Unity Ads ad plays once, so the reference is dropped and isAdReady turns false.
        rewardedAd = null

        val showConfig = ShowConfiguration.Builder().build()
        // Set by onRewarded, reported to the listener when the ad completes
        var rewarded = false

        ad.show(activity, showConfig, object : RewardedShowListener {
            // Show and impression are both reported from the same start callback.
            override fun onStarted(unityAd: RewardedAd) {
                logger.d("Rewarded ad shown")
                listener?.onShow()
                listener?.onImpression()
            }

            override fun onClicked(unityAd: RewardedAd) {
                logger.d("Rewarded ad clicked")
                listener?.onClick()
            }

            override fun onRewarded(unityAd: RewardedAd) {
                logger.d("Rewarded ad user earned reward")
                rewarded = true
            }

            // The reward goes out before onHide, and only if onRewarded fired during this show.
            // For example, a show that completes without onRewarded reports only onHide, and state
            // plays no part in that choice.
            override fun onCompleted(unityAd: RewardedAd, state: ShowFinishState) {
                logger.d("Rewarded ad completed, state: $state, rewarded: $rewarded")
                if (rewarded) {
                    listener?.onUserRewarded(reward)
                }
                listener?.onHide()
            }

            // A failed show reports onError and never onHide. The ad was already dropped, so a new
            // load is needed before another show.
            override fun onFailed(unityAd: RewardedAd, error: UnityAdsError) {
                logger.e("Rewarded ad failed to show: ${error.message}")
                listener?.onError(error.toCloudXError())
            }
        })
    }

    /**
     * True only between a successful load and the first of show, expiry or destroy.
     */
    override fun isAdReady(): Boolean = rewardedAd != null

    override fun destroy() {
        logger.d("Destroying rewarded ad")
        // With the listener nulled, every later Unity callback reaches only listener?. calls, so
        // nothing is forwarded.
        rewardedAd = null
        listener = null
    }
}
