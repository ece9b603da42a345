/*
 * Loads and plays a Vungle full-screen interstitial for CloudX and passes its lifecycle on to a
 * CloudX interstitial listener. load() checks SDK initialization and the placement ID from the
 * server extras, then creates the Vungle ad with a default AdConfig. It attaches a callback object
 * and loads the bid markup, and the result comes back through that object. show() and isAdReady()
 * both depend on the stored ad reporting canPlayAd(), so neither works before a successful load or
 * after destroy. destroy() detaches the callbacks and drops the ad and the listener.
 */
package io.cloudx.adapter.vungle

import android.app.Activity
import android.content.Context
import android.os.Bundle

import com.vungle.ads.AdConfig
import com.vungle.ads.BaseAd
import com.vungle.ads.InterstitialAd
import com.vungle.ads.InterstitialAdListener
import com.vungle.ads.VungleAds
import com.vungle.ads.VungleError

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.ScopedLogger

/**
 * Vungle interstitial adapter implementation.
 * Handles interstitial ad loading, display, and lifecycle management.
 */
internal class VungleInterstitialAdapter(
    private val context: Context,
    adUnitId: String,
    private val serverExtras: Bundle,
    private val adm: String,
    private var listener: CloudXInterstitialAdapterListener?
) : CloudXInterstitialAdapter {

    /**
     * Prefixes log lines with the adapter name and ad unit ID; the ad unit ID has no other use in
     * this class.
     */
    private val logger: ScopedLogger = CXLogger.forAdUnit("VungleInterstitialAdapter", adUnitId)

    /**
     * Holds the ad from load until destroy. It is null before load, after an early return from
     * load and after destroy, which makes isAdReady return false and makes show report not-ready.
     */
    private var interstitialAd: InterstitialAd? = null

    /**
     * Error paths report through the listener and return before an ad object is created, so
     * interstitialAd keeps whatever value it had.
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
        // Null and empty both count as missing; after this check the ID is a non-null String.
        if (vunglePlacementId.isNullOrEmpty()) {
            logger.e("Vungle placement ID is null or empty")
            listener?.onError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Vungle placement ID is null or empty")
            )
            return
        }

        logger.d("Loading interstitial ad for Vungle placement: $vunglePlacementId")

        // A freshly constructed AdConfig is passed, so no config values are customized here.
        val vungleInterstitialAd = InterstitialAd(context, vunglePlacementId, AdConfig())
        interstitialAd = vungleInterstitialAd

        // Attached before load is called, so the load outcome always has a receiver.
        vungleInterstitialAd.setAdListener(createAdListener(vunglePlacementId, listener))

        // Asynchronous: success or failure is delivered later to onAdLoaded or onAdFailedToLoad.
        vungleInterstitialAd.load(adm)
    }

    /**
     * Not-ready errors go to the current listener field, while play events and play failures go
     * through the callback object captured at load time.
     */
    override fun show(activity: Activity) {
        val vunglePlacementId = getVunglePlacementId(serverExtras)
        logger.d("Attempting to show interstitial ad for Vungle placement: $vunglePlacementId")

        val ad = interstitialAd
        // For example, show called after destroy finds ad null and reports ADAPTER_AD_NOT_READY
        // instead of playing.
        if (ad != null && ad.canPlayAd()) {
            logger.d("Showing interstitial ad for Vungle placement: $vunglePlacementId")
            ad.play(activity)
        } else {
            logger.w("Interstitial ad not ready to show for Vungle placement: $vunglePlacementId")
            listener?.onError(
                CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError("Interstitial ad is not loaded or ready to play")
            )
        }
    }

    override fun isAdReady(): Boolean {
        // Comparing with true turns a missing ad, whose result is null, into false.
        return interstitialAd?.canPlayAd() == true
    }

    /**
     * Unlike the banner adapter, no finish call is made; the ad is only detached from its
     * callbacks and released. With no stored ad, only the log and the listener reset take effect.
     */
    override fun destroy() {
        val vunglePlacementId = getVunglePlacementId(serverExtras)
        logger.d("Destroying interstitial ad for Vungle placement: $vunglePlacementId")

        interstitialAd?.apply {
            // Detaching is needed because the callback object keeps its own listener reference
            // from load time; nulling the field alone would not silence it.
            setAdListener(null)
        }
        interstitialAd = null
        listener = null
    }

    /**
     * Binds the placement ID and the listener as they were at load time; start and leaving the
     * application are only logged.
     */
    private fun createAdListener(
        vunglePlacementId: String,
        adListener: CloudXInterstitialAdapterListener?
    ): InterstitialAdListener {
        return object : InterstitialAdListener {
            override fun onAdLoaded(baseAd: BaseAd) {
                logger.d("Interstitial ad loaded successfully for Vungle placement: $vunglePlacementId")
                adListener?.onLoad()
            }

            override fun onAdFailedToLoad(baseAd: BaseAd, adError: VungleError) {
                logger.e("Interstitial ad failed to load for Vungle placement $vunglePlacementId with error: ${adError.errorMessage} (${adError.code})")
                adListener?.onError(adError.convertToCloudXError())
            }

            override fun onAdStart(baseAd: BaseAd) {
                logger.d("Interstitial ad started for Vungle placement: $vunglePlacementId")
            }

            override fun onAdImpression(baseAd: BaseAd) {
                logger.d("Interstitial ad impression logged for Vungle placement: $vunglePlacementId")
                // Both onShow and onImpression are sent, in that order, on Vungle's impression
                // event rather than on onAdStart.
                adListener?.onShow()
                adListener?.onImpression()
            }

            override fun onAdFailedToPlay(baseAd: BaseAd, adError: VungleError) {
                logger.e("Interstitial ad failed to play for Vungle placement $vunglePlacementId with error: ${adError.errorMessage} (${adError.code})")
                // Passes true to convertToCloudXError, whereas the load failure above uses the
                // default argument.
                adListener?.onError(adError.convertToCloudXError(true))
            }

            override fun onAdClicked(baseAd: BaseAd) {
                logger.d("Interstitial ad clicked for Vungle placement: $vunglePlacementId")
                adListener?.onClick()
            }

            override fun onAdLeftApplication(baseAd: BaseAd) {
                logger.d("Interstitial ad left application for Vungle placement: $vunglePlacementId")
            }

            override fun onAdEnd(baseAd: BaseAd) {
                logger.d("Interstitial ad hidden for Vungle placement: $vunglePlacementId")
                // The end of the interstitial is reported as onHide.
                adListener?.onHide()
            }
        }
    }
}
