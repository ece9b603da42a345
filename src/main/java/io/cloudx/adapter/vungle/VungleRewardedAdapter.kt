/*
 * Connects CloudX rewarded-ad calls to a Vungle RewardedAd. load checks that the Vungle SDK is
 * initialized and that serverExtras yields a placement id, then builds the ad, attaches a callback
 * object and loads it with the adm markup. Vungle callbacks are translated into CloudX listener
 * events, and the reward is held back until the ad ends. show and isAdReady both depend on
 * canPlayAd of the ad created by load, so load must run first. destroy detaches the callback
 * object and drops the ad and listener references.
 */
package io.cloudx.adapter.vungle

import android.app.Activity
import android.content.Context
import android.os.Bundle

import com.vungle.ads.AdConfig
import com.vungle.ads.BaseAd
import com.vungle.ads.RewardedAd
import com.vungle.ads.RewardedAdListener
import com.vungle.ads.VungleAds
import com.vungle.ads.VungleError

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.toCloudXError

/**
 * CloudX adapter implementation for Vungle Advertising SDK rewarded ads.
 *
 * Wraps Vungle's RewardedAd and provides CloudX-specific callback mapping,
 * error handling, and lifecycle management.
 */
internal class VungleRewardedAdapter(
  private val context: Context,
  adUnitId: String,
  private val serverExtras: Bundle,
  private val adm: String,
  private val reward: CloudXReward,
  listener: CloudXRewardedAdapterListener?
) : CloudXRewardedAdapter {

  private val logger = CXLogger.forAdUnit("VungleRewardedAdapter", adUnitId)
  private var rewardedAd: RewardedAd? = null
  /**
   * Kept mutable so destroy can clear it; load hands the current value to the callback object,
   * which keeps its own reference.
   */
  private var listener: CloudXRewardedAdapterListener? = listener

  override fun load() {
    // Both failure branches return before an ad is created, so a later show reports not ready
    // instead of playing.
    if (!VungleAds.isInitialized()) {
      logger.e("Vungle SDK not initialized")
      listener?.onError(
        CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError("Vungle SDK not initialized")
      )
      return
    }

    val placementId = getVunglePlacementId(serverExtras)
    if (placementId.isNullOrEmpty()) {
      logger.e("Vungle placement ID is null or empty")
      listener?.onError(
        CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Vungle placement ID is null or empty")
      )
      return
    }

    logger.d("Loading rewarded ad for Vungle placement: $placementId")

    // Each load creates a new RewardedAd and replaces the stored reference.
    rewardedAd = RewardedAd(context, placementId, AdConfig())
    rewardedAd?.adListener = createAdListener(placementId, listener)
    rewardedAd?.load(adm)
  }

  override fun show(activity: Activity) {
    val placementId = getVunglePlacementId(serverExtras)
    logger.d("Attempting to show rewarded ad for Vungle placement: $placementId")

    // The local copy lets the compiler smart-cast after the null-safe canPlayAd check.
    val rewardedAd = rewardedAd
    if (rewardedAd?.canPlayAd() == true) {
      logger.d("Showing rewarded ad for Vungle placement: $placementId")
      rewardedAd.play(activity)
    } else {
      logger.w("Rewarded ad not ready to show for Vungle placement: $placementId")
      listener?.onError(
        CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError("Rewarded ad is not loaded or ready to play")
      )
    }
  }

  override fun isAdReady(): Boolean {
    // Returns false if load never created an ad or destroy has run.
    return rewardedAd?.canPlayAd() == true
  }

  override fun destroy() {
    val placementId = getVunglePlacementId(serverExtras)
    logger.d("Destroying rewarded ad for Vungle placement: $placementId")
    // Detaching the Vungle listener is what stops callbacks, because the callback object holds its
    // own listener reference, which clearing the field does not reach.
    rewardedAd?.adListener = null
    rewardedAd = null
    listener = null
  }

  private fun createAdListener(
    vunglePlacementId: String,
    adapterListener: CloudXRewardedAdapterListener?
  ): RewardedAdListener {
    return object : RewardedAdListener {
      /**
       * Each load gets a fresh callback object, so this flag starts false for every ad.
       */
      var hasGrantedReward = false

      override fun onAdLoaded(baseAd: BaseAd) {
        logger.d("Rewarded ad loaded successfully for Vungle placement: $vunglePlacementId")
        adapterListener?.onLoad()
      }

      override fun onAdFailedToLoad(baseAd: BaseAd, adError: VungleError) {
        logger.e(
          "Rewarded ad failed to load for Vungle placement $vunglePlacementId " +
            "with error: ${adError.errorMessage} (${adError.code})"
        )
        adapterListener?.onError(adError.convertToCloudXError())
      }

      override fun onAdStart(baseAd: BaseAd) {
        logger.d("Rewarded ad started for Vungle placement: $vunglePlacementId")
      }

      /**
       * Vungle's impression drives both onShow and onImpression; onAdStart only logs.
       */
      override fun onAdImpression(baseAd: BaseAd) {
        logger.d("Rewarded ad impression logged for Vungle placement: $vunglePlacementId")
        adapterListener?.onShow()
        adapterListener?.onImpression()
      }

      override fun onAdFailedToPlay(baseAd: BaseAd, adError: VungleError) {
        logger.e(
          "Rewarded ad failed to play for Vungle placement $vunglePlacementId " +
            "with error: ${adError.errorMessage} (${adError.code})"
        )
        // isShowError marks this as a playback failure, so the conversion can tell it apart from
        // the load failure above.
        adapterListener?.onError(adError.convertToCloudXError(isShowError = true))
      }

      override fun onAdClicked(baseAd: BaseAd) {
        logger.d("Rewarded ad clicked for Vungle placement: $vunglePlacementId")
        adapterListener?.onClick()
      }

      override fun onAdLeftApplication(baseAd: BaseAd) {
        logger.d("Rewarded ad left application for Vungle placement: $vunglePlacementId")
      }

      override fun onAdEnd(baseAd: BaseAd) {
        logger.d("Rewarded ad ended for Vungle placement: $vunglePlacementId")
        // The reward is delivered only once the ad has finished and Vungle reported it as earned
        if (hasGrantedReward) {
          adapterListener?.onUserRewarded(reward)
        }
        adapterListener?.onHide()
      }

      /**
       * Only records the grant; if this arrives after onAdEnd, no reward is delivered.
       */
      override fun onAdRewarded(baseAd: BaseAd) {
        logger.d("User rewarded for Vungle placement: $vunglePlacementId")
        hasGrantedReward = true
      }
    }
  }
}
