package io.cloudx.sdk.internal.config

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.toFailure

/**
 * The rewarded ad unit [adUnitId] of [config]; [CloudXErrorCode.INVALID_AD_UNIT] when the config has
 * no such ad unit or it is of another format.
 */
internal fun validateRewardedAdUnit(config: Config, adUnitId: String): CXResult<Config.AdUnit.Rewarded> =
    validateAdUnit(config, adUnitId, "rewarded")

/** As [validateRewardedAdUnit], for an interstitial ad unit. */
internal fun validateInterstitialAdUnit(config: Config, adUnitId: String): CXResult<Config.AdUnit.Interstitial> =
    validateAdUnit(config, adUnitId, "interstitial")

/** As [validateRewardedAdUnit], for a standard banner ad unit. */
internal fun validateBannerAdUnit(config: Config, adUnitId: String): CXResult<Config.AdUnit.Banner.Standard> =
    validateAdUnit(config, adUnitId, "banner")

/** As [validateRewardedAdUnit], for an MREC ad unit. */
internal fun validateMrecAdUnit(config: Config, adUnitId: String): CXResult<Config.AdUnit.Banner.MREC> =
    validateAdUnit(config, adUnitId, "MREC")

private inline fun <reified T : Config.AdUnit> validateAdUnit(
    config: Config,
    adUnitId: String,
    format: String,
): CXResult<T> {
    val adUnit = config.adUnits[adUnitId]
        ?: return CloudXErrorCode.INVALID_AD_UNIT.toFailure("Ad unit '$adUnitId' is not in the config")
    return (adUnit as? T)?.toSuccess()
        ?: CloudXErrorCode.INVALID_AD_UNIT.toFailure("Ad unit '$adUnitId' is not a $format ad unit")
}
