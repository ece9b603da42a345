package io.cloudx.adapter.meta

import android.app.Activity
import android.content.Context
import android.os.Bundle

import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdExtendedListener

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.internal.CXLogger

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Wraps one Meta interstitial; every outcome is reported through listener, which destroy clears.
 *
 * @param placementId the Meta placement ID; InterstitialFactory passes the CloudX ad unit ID, which
 * also scopes the logger.
 * @param serverExtras the bid's adapter extras; the placement comes from [placementId], so they are
 * not read.
 */
internal class MetaInterstitialAdapter(
	private val context: Context,
	private val placementId: String,
	serverExtras: Bundle,
	private val adm: String,
	private var listener: CloudXInterstitialAdapterListener?,
) : CloudXInterstitialAdapter {

	private val logger = CXLogger.forAdUnit("MetaInterstitialAdapter", placementId)
	private var ad: InterstitialAd? = null

	// Track whether onHide has been called to ensure it's only called once per show
	private val onAdHiddenCalled = AtomicBoolean(false)

	override fun load() {
		// Reset the flag for new ad load
		onAdHiddenCalled.set(false)

		logger.d("Loading interstitial ad for Meta placement: $placementId")

		// adm is passed to Meta as the bid payload for this load.
		ad = InterstitialAd(context, placementId).apply {
			loadAd(
				buildLoadAdConfig()
					.withAdListener(object : InterstitialAdExtendedListener {
						override fun onError(ad: Ad?, error: AdError?) {
							logger.e("Interstitial ad error for Meta placement $placementId with error: ${error?.errorMessage} (${error?.errorCode})")
							listener?.onError(toCloudXError(error))
						}

						override fun onAdLoaded(ad: Ad?) {
							logger.d("Interstitial ad loaded successfully for Meta placement: $placementId")
							listener?.onLoad()
						}

						override fun onInterstitialDisplayed(ad: Ad?) {
							logger.d("Interstitial ad displayed for Meta placement: $placementId")
							listener?.onShow()
						}

						override fun onLoggingImpression(ad: Ad?) {
							logger.d("Interstitial ad impression logged for Meta placement: $placementId")
							listener?.onImpression()
						}

						override fun onAdClicked(ad: Ad?) {
							logger.d("Interstitial ad clicked for Meta placement: $placementId")
							listener?.onClick()
						}

						override fun onInterstitialDismissed(ad: Ad?) {
							logger.d("Interstitial ad dismissed for Meta placement: $placementId")
							// Either dismissal or activity destruction can end a show; compareAndSet
							// lets only the first of them reach onHide.
							if (onAdHiddenCalled.compareAndSet(false, true)) {
								listener?.onHide()
							}
						}

						override fun onInterstitialActivityDestroyed() {
							logger.d("Interstitial ad Activity destroyed for Meta placement: $placementId")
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

	override fun show(activity: Activity) {
		logger.d("Attempting to show interstitial ad for Meta placement: $placementId")

		val ad = this.ad
		if (ad != null && ad.isAdLoaded) {
			// A loaded ad can still be invalidated; that case reports ADAPTER_AD_EXPIRED instead
			// of ADAPTER_AD_NOT_READY.
			if (ad.isAdInvalidated) {
				logger.w("Interstitial ad invalidated for Meta placement: $placementId")
				listener?.onError(
					toCloudXError(
						error = CloudXErrorCode.ADAPTER_AD_EXPIRED,
						customMessage = "Interstitial ad is invalidated"
					)
				)
				return
			}

			// Meta reports the display through onInterstitialDisplayed, which sends onShow.
			logger.d("Showing interstitial ad for Meta placement: $placementId")
			ad.show()
		} else {
			logger.w("Interstitial ad not ready to show for Meta placement: $placementId (ad not loaded)")
			listener?.onError(
				toCloudXError(
					error = CloudXErrorCode.ADAPTER_AD_NOT_READY,
					customMessage = "Interstitial ad is not loaded"
				)
			)
		}
	}

	override fun isAdReady(): Boolean = ad?.isAdLoaded == true && ad?.isAdInvalidated == false

	override fun destroy() {
		logger.d("Destroying interstitial ad for Meta placement: $placementId")
		ad?.destroy()
		ad = null
		// Callbacks read this field, so after destroy any late Meta events go nowhere.
		listener = null
	}
}
