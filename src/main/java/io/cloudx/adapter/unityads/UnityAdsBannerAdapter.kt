/*
 * Connects a CloudX banner slot to the Unity Ads banner API. load first checks that the Unity SDK
 * is initialised and that a placement id exists, reporting either failure through the listener. It
 * then builds a BannerConfiguration from the size, ad markup and mediation info and loads
 * asynchronously. On success the ad is kept in bannerAd and its view is handed to the container,
 * and Unity's impression, click and show-failure callbacks are forwarded to the listener. destroy
 * removes the held view and drops both the ad and the listener.
 */
package io.cloudx.adapter.unityads

import android.os.Bundle

import com.unity3d.ads.BannerAd
import com.unity3d.ads.BannerConfiguration
import com.unity3d.ads.BannerShowListener
import com.unity3d.ads.BannerSize
import com.unity3d.ads.LoadListener
import com.unity3d.ads.MediationInfo
import com.unity3d.ads.UnityAds
import com.unity3d.ads.UnityAdsError

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterContainer
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.toCloudXError

/**
 * Unity Ads Banner adapter
 */
class UnityAdsBannerAdapter(
    adUnitId: String,
    private val adViewContainer: CloudXAdViewAdapterContainer,
    private val serverExtras: Bundle,
    private val adm: String,
    private val adViewSize: CloudXAdViewSize,
    private var listener: CloudXAdViewAdapterListener?
) : CloudXAdViewAdapter {

    /**
     * The tag and ad unit id are attached to every log line, so output from several banner
     * instances can be told apart.
     */
    private val logger = CXLogger.forAdUnit("UnityAdsBannerAdapter", adUnitId)
    /**
     * Set only in the load-success callback and cleared on expiry or destroy; destroy reads it to
     * find the view to remove.
     */
    private var bannerAd: BannerAd? = null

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
        // Neither check throws: each failure becomes a single listener error, and the early return
        // keeps the Unity load API from being called.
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
        // Null and an empty string are both rejected, so the builder never receives a blank
        // placement.
        if (placementId.isNullOrEmpty()) {
            logger.e("Unity Ads placement ID is null or empty")
            listener?.onError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    "Unity Ads placement ID is null or empty"
                )
            )
            return
        }

        logger.d("Loading banner ad for Unity Ads placement: $placementId")

        // Determine banner size based on requested size
        val bannerSize = when (adViewSize) {
            // Standard and MREC map to fixed Unity sizes; any other size passes its own
            // dimensions, so a 728×90 request becomes BannerSize(728, 90).
            CloudXAdViewSize.Standard -> BannerSize(320, 50)
            CloudXAdViewSize.MREC -> BannerSize(300, 250)
            else -> BannerSize(adViewSize.w, adViewSize.h)
        }

        val configuration = BannerConfiguration.Builder(
            placementId,
            bannerSize,
            object : BannerShowListener {
                // Unity's impression is the only display signal here, so onShow and onImpression
                // both fire from it, in that order.
                override fun onImpression(bannerAd: BannerAd) {
                    logger.d("Banner ad shown for Unity Ads placement: $placementId")
                    listener?.onShow()
                    listener?.onImpression()
                }

                override fun onClicked(bannerAd: BannerAd) {
                    logger.d("Banner ad clicked for Unity Ads placement: $placementId")
                    listener?.onClick()
                }

                // Runs after a successful load, so the listener can receive onLoad and later an
                // onError for the same ad.
                override fun onFailedToShow(bannerAd: BannerAd, error: UnityAdsError) {
                    logger.e("Banner ad failed to show for Unity Ads placement $placementId: ${error.message}")
                    listener?.onError(error.toCloudXError())
                }
            }
        )
            .withAdMarkup(adm)
            .withMediationInfo(mediationInfo())
            .build()

        BannerAd.load(
            configuration,
            object : LoadListener<BannerAd> {
                override fun onAdLoaded(unityAd: BannerAd?, error: UnityAdsError?) {
                    // Success needs both a non-null ad and a null error; an ad arriving together
                    // with an error counts as a failure.
                    if (unityAd != null && error == null) {
                        logger.d("Banner ad loaded for Unity Ads placement: $placementId")
                        bannerAd = unityAd
                        // Expiry only drops the reference; the view stays in the container and the
                        // listener is not told.
                        unityAd.setOnAdExpired {
                            logger.d("Banner ad expired for Unity Ads placement: $placementId")
                            bannerAd = null
                        }
                        // The view is attached before onLoad, so the listener already finds it in
                        // the container.
                        adViewContainer.onAdd(unityAd.view)
                        listener?.onLoad()
                    } else {
                        logger.e("Banner ad failed to load for Unity Ads placement $placementId: ${error?.message}")
                        // When Unity gives no error object, a generic internal error is reported
                        // instead, so a failure always reaches the listener.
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
     * Destroys ad
     */
    override fun destroy() {
        val placementId = serverExtras.getUnityAdsPlacementId()
        logger.d("Destroying banner ad for Unity Ads placement: $placementId")
        // Only a view still referenced through bannerAd is removed from the container.
        bannerAd?.let { adViewContainer.onRemove(it.view) }
        bannerAd = null
        // Every callback goes through listener?., so Unity events arriving after destroy are
        // silently dropped.
        listener = null
    }
}
