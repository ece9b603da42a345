package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.AdNetwork

/**
 * Metadata for a network adapter as discovered from its [io.cloudx.sdk.adapter.CloudXAdapterMetadataProvider].
 *
 * @property network The ad network this adapter belongs to
 * @property adapterVersion The version of the adapter (e.g., "1.0.0")
 * @property networkSdkVersion The SDK version of the underlying network (e.g., "23.10.0")
 */
data class AdapterMetadata(
    val network: AdNetwork,
    val adapterVersion: String,
    val networkSdkVersion: String,
)
