package io.cloudx.sdk

/**
 * Callbacks of a banner or MREC [CloudXAdView]. With auto-refresh on, onAdLoaded and
 * onAdLoadFailed arrive once per refresh.
 */
interface CloudXAdViewListener {
    fun onAdLoaded(cloudXAd: CloudXAd)
    fun onAdLoadFailed(cloudXAdUnitId: String, cloudXError: CloudXError)
    fun onAdDisplayed(cloudXAd: CloudXAd)
    fun onAdDisplayFailed(cloudXAd: CloudXAd, cloudXError: CloudXError)
    fun onAdHidden(cloudXAd: CloudXAd)
    fun onAdClicked(cloudXAd: CloudXAd)
}
