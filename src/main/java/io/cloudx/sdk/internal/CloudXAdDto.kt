/*
 * Carries the values behind a CloudXAd as a plain record.
 */
package io.cloudx.sdk.internal

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdFormat

/**
 * Unlike UnloadedErrorCloudXAd, no field has a default, so callers must supply all six.
 */
internal data class CloudXAdDto(
    override val adFormat: CloudXAdFormat,
    override val adUnitId: String,
    override val placement: String?,
    override val networkName: String,
    override val networkPlacement: String?,
    override val revenue: Double
) : CloudXAd
