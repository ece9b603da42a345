package io.cloudx.adapter.meta

import android.content.Context
import android.os.Bundle

import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdListener
import com.facebook.ads.AdSize
import com.facebook.ads.AdView

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterContainer
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.internal.CXLogger

/**
 * Wraps one Meta banner or medium rectangle, loaded from the bid payload into the container it was
 * created with; every outcome is reported through listener, which destroy clears.
 */
internal class MetaBannerAdapter(
	private val context: Context,
	adUnitId: String,
	private val adViewContainer: CloudXAdViewAdapterContainer,
	private val serverExtras: Bundle,
	private val adm: String,
	private val adViewSize: CloudXAdViewSize,
	private var listener: CloudXAdViewAdapterListener?,
) : CloudXAdViewAdapter {

	private val logger = CXLogger.forAdUnit("MetaBannerAdapter", adUnitId)
	private var adView: AdView? = null

	override fun load() {
		val placementId = getMetaPlacementId(serverExtras)
		// Failing here creates no view and leaves the container untouched.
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

		// MREC loads Meta's medium rectangle; any other size loads a 50 dp high banner.
		val adSize = if (adViewSize == CloudXAdViewSize.MREC) AdSize.RECTANGLE_HEIGHT_250 else AdSize.BANNER_HEIGHT_50

		logger.d("Loading banner ad ($adViewSize) for Meta placement: $placementId")

		// The view joins the container before the load, as Meta logs the impression once the loaded
		// view is on screen; only destroy removes it.
		val metaAdView = AdView(context, placementId, adSize)
		adView = metaAdView
		adViewContainer.onAdd(metaAdView)

		// adm is passed to Meta as the bid payload for this load.
		metaAdView.loadAd(
			metaAdView.buildLoadAdConfig()
				.withAdListener(object : AdListener {
					override fun onError(ad: Ad?, error: AdError?) {
						logger.e("Banner ad error for Meta placement $placementId with error: ${error?.errorMessage} (${error?.errorCode})")
						listener?.onError(toCloudXError(error))
					}

					override fun onAdLoaded(ad: Ad?) {
						logger.d("Banner ad loaded successfully for Meta placement: $placementId")
						listener?.onLoad()
					}

					override fun onAdClicked(ad: Ad?) {
						logger.d("Banner ad clicked for Meta placement: $placementId")
						listener?.onClick()
					}

					/**
					 * Meta's impression is the single signal for both onShow and onImpression, in
					 * that order.
					 */
					override fun onLoggingImpression(ad: Ad?) {
						logger.d("Banner ad impression logged for Meta placement: $placementId")
						listener?.onShow()
						listener?.onImpression()
					}
				})
				.withBid(adm)
				.build()
		)
	}

	override fun destroy() {
		// Used only for logging; it may be null here.
		val placementId = getMetaPlacementId(serverExtras)
		logger.d("Destroying banner ad for Meta placement: $placementId")
		adView?.let {
			it.destroy()
			adViewContainer.onRemove(it)
		}
		adView = null
		// Callbacks read this field, so after destroy any late Meta events go nowhere.
		listener = null
	}
}
