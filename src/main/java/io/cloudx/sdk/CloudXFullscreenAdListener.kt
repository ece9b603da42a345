package io.cloudx.sdk

/**
 * Callbacks shared by interstitial and rewarded ads. A show without a loaded ad is reported
 * through onAdDisplayFailed.
 */
interface CloudXFullscreenAdListener {
    fun onAdLoaded(cloudXAd: CloudXAd)
    fun onAdLoadFailed(cloudXAdUnitId: String, cloudXError: CloudXError)
    fun onAdDisplayed(cloudXAd: CloudXAd)
    fun onAdDisplayFailed(cloudXAd: CloudXAd, cloudXError: CloudXError)
    fun onAdHidden(cloudXAd: CloudXAd)
    fun onAdClicked(cloudXAd: CloudXAd)
}
