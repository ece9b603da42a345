/*
 * Gives CloudX the adapter version and the InMobi SDK version as fixed strings.
 */
package io.cloudx.adapter.inmobi

import io.cloudx.sdk.adapter.CloudXAdapterMetadataProvider

internal object MetadataProvider : CloudXAdapterMetadataProvider {
    override val adapterVersion: String = AdapterVersion
    override val networkSdkVersion: String = InMobiSdkVersion
}
