package io.cloudx.sdk.internal

import io.cloudx.sdk.CloudXAd

/**
 * Reads these six fields into a CloudXAdDto, returned as CloudXAd. A missing ad unit id or
 * network name becomes an empty string.
 */
internal fun CloudXAd.toDto(): CloudXAd =
    CloudXAdDto(adFormat, adUnitId.orEmpty(), placement, networkName.orEmpty(), networkPlacement, revenue)
