/*
 * Reports this adapter's version and the Meta SDK version to the CloudX SDK.
 */
package io.cloudx.adapter.meta

import io.cloudx.sdk.adapter.CloudXAdapterMetadataProvider

object MetadataProvider : CloudXAdapterMetadataProvider {
    override val adapterVersion: String = AdapterVersion
    override val networkSdkVersion: String = MetaSdkVersion
}
