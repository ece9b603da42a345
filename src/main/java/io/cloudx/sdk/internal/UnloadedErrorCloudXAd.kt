package io.cloudx.sdk.internal

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdFormat

/**
 * Internal implementation of [CloudXAd] that represents an unloaded ad state.
 */
internal data class UnloadedErrorCloudXAd(
    override val adFormat: CloudXAdFormat,
    override val adUnitId: String,
    override val placement: String?,
    override val networkName: String = "",
    override val networkPlacement: String? = null,
    override val revenue: Double = 0.0
) : CloudXAd
