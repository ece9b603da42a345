package io.cloudx.sdk

/**
 * Told once per impression, with the revenue of the ad that was shown in [CloudXAd.revenue].
 */
interface CloudXAdRevenueListener {
    fun onAdRevenuePaid(cloudXAd: CloudXAd)
}
