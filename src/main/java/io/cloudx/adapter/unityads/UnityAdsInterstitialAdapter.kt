/*
 * Connects a CloudX interstitial to the Unity Ads full-screen API. load checks SDK initialisation
 * and the placement id, then loads asynchronously with a LoadConfiguration carrying the ad markup
 * and mediation info. On success the ad is stored in interstitialAd, the only readiness state,
 * which isAdReady and show both read. show clears that field before playing, so each loaded ad is
 * shown at most once and another load is needed afterwards. The show callbacks map Unity's
 * started, clicked, completed and failed events to onShow plus onImpression, onClick, onHide and
 * onError; expiry and destroy also null the field.
 */
package io.cloudx.adapter.unityads

import android.app.Activity
import android.os.Bundle

import com.unity3d.ads.InterstitialAd
import com.unity3d.ads.InterstitialShowListener
import com.unity3d.ads.LoadConfiguration
import com.unity3d.ads.LoadListener
import com.unity3d.ads.MediationInfo
import com.unity3d.ads.ShowConfiguration
import com.unity3d.ads.ShowFinishState
import com.unity3d.ads.UnityAds
import com.unity3d.ads.UnityAdsError

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.toCloudXError

/**
 * Unity Ads Interstitial adapter
 */
class UnityAdsInterstitialAdapter(
    adUnitId: String,
    private val serverExtras: Bundle,
    private val adm: String,
    private var listener: CloudXInterstitialAdapterListener?
) : CloudXInterstitialAdapter {

    /**
     * The tag and ad unit id are attached to every log line from this adapter instance.
     */
    private val logger = CXLogger.forAdUnit("UnityAdsInterstitialAdapter", adUnitId)
    /**
     * Non-null means loaded and not yet shown, expired or destroyed; isAdReady returns exactly
     * this.
     */
    private var interstitialAd: InterstitialAd? = null

    /**
     * Mediation info
     */
    private fun mediationInfo(): MediationInfo {
        // The same adapter version constant fills both version arguments.
        return MediationInfo("cloudx", AdapterVersion, AdapterVersion)
    }

    /**
     * Loads ad
     */
    override fun load() {
        // Failures report through the listener and return before any Unity load call is made.
        if (!UnityAds.isInitialized()) {
            logger.e("Unity Ads SDK not initialized")
            listener?.onError(
                CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError(
                    "Unity Ads SDK not initialized"
                )
            )
            return
        }

        val placementId = serverExtras.getUnityAdsPlacementId()
        // Null and empty placement ids are both rejected before a configuration is built.
        if (placementId.isNullOrEmpty()) {
            logger.e("Unity Ads placement ID is null or empty")
            listener?.onError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    "Unity Ads placement ID is null or empty"
                )
            )
            return
        }

        logger.d("Loading interstitial ad for Unity Ads placement: $placementId")

        // Unlike the banner, no size is involved; only the placement, markup and mediation info
        // are sent.
        val configuration = LoadConfiguration.Builder(placementId)
            .withAdMarkup(adm)
            .withMediationInfo(mediationInfo())
            .build()

        InterstitialAd.load(
            configuration,
            object : LoadListener<InterstitialAd> {
                override fun onAdLoaded(unityAd: InterstitialAd?, error: UnityAdsError?) {
                    // A failure is assumed unless the ad is present and the error is absent.
                    if (unityAd != null && error == null) {
                        logger.d("Interstitial ad loaded for Unity Ads placement: $placementId")
                        interstitialAd = unityAd
                        // Expiry clears readiness without notifying the listener, so isAdReady
                        // turns false and a later show reports not-ready.
                        unityAd.setOnAdExpired {
                            logger.d("Interstitial ad expired for Unity Ads placement: $placementId")
                            interstitialAd = null
                        }
                        listener?.onLoad()
                    } else {
                        logger.e("Interstitial ad failed to load for Unity Ads placement $placementId: ${error?.message}")
                        // A missing Unity error is replaced by a generic internal error, so
                        // onError is always called on this path.
                        listener?.onError(
                            error?.toCloudXError()
                                ?: CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError(
                                    "[Unity Ads] Unknown load error"
                                )
                        )
                    }
                }
            }
        )
    }

    /**
     * Shows ad
     */
    override fun show(activity: Activity) {
        // A local copy is used so the field can be cleared before show while the ad is still in
        // hand.
        val ad = interstitialAd
        // Calling show before a load finishes, after expiry, or a second time all end here with
        // ADAPTER_AD_NOT_READY.
        if (ad == null) {
            logger.w("Interstitial ad not ready to show")
            listener?.onError(
                CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError(
                    "Interstitial ad is not loaded or ready to play"
                )
            )
            return
        }

        logger.d("Showing interstitial ad")

        // A Unity Ads ad plays once, so the reference is dropped and isAdReady turns false.
        interstitialAd = null
        ad.show(
            activity,
            ShowConfiguration.Builder().build(),
            object : InterstitialShowListener {
                override fun onClicked(unityAd: InterstitialAd) {
                    logger.d("Interstitial ad clicked")
                    listener?.onClick()
                }

                // Completion of any kind counts as a hide; the finish state is only logged.
                override fun onCompleted(unityAd: InterstitialAd, state: ShowFinishState) {
                    logger.d("Interstitial ad hidden, state: $state")
                    listener?.onHide()
                }

                // A failed show still consumes the ad, because the field was already cleared
                // before show was called.
                override fun onFailed(unityAd: InterstitialAd, error: UnityAdsError) {
                    logger.e("Interstitial ad failed to show: ${error.message}")
                    listener?.onError(error.toCloudXError())
                }

                // Both show and impression come from Unity's start event, in that order.
                override fun onStarted(unityAd: InterstitialAd) {
                    logger.d("Interstitial ad shown")
                    listener?.onShow()
                    listener?.onImpression()
                }
            }
        )
    }

    /**
     * Is ad ready
     */
    override fun isAdReady(): Boolean {
        return interstitialAd != null
    }

    /**
     * Destroys ad
     */
    override fun destroy() {
        logger.d("Destroying interstitial ad")
        // Destroy does not touch an ad that is already playing; it only drops the stored reference
        // and the listener, so later callbacks are ignored.
        interstitialAd = null
        listener = null
    }
}
