package io.cloudx.sdk.internal

import io.cloudx.sdk.CloudXAd

/**
 * Reads these six fields into a CloudXAdDto, returned as CloudXAd.
 */
internal fun CloudXAd.toDto(): CloudXAd =
    CloudXAdDto(adFormat, adUnitId, placement, networkName, networkPlacement, revenue)
