package io.cloudx.sdk.internal.adapter

import io.cloudx.sdk.adapter.CloudXAdapterMetaData

/**
 * Plain holder behind the CloudXAdapterMetaData(sdkVersion) function that adapter factories
 * delegate to.
 */
internal data class CXAdapterMetaData(override val sdkVersion: String) : CloudXAdapterMetaData
