/*
 * Reports the adapter version and the Mintegral SDK version to the CloudX SDK.
 */
package io.cloudx.adapter.mintegral

import io.cloudx.sdk.adapter.CloudXAdapterMetadataProvider

internal object MetadataProvider : CloudXAdapterMetadataProvider {

    // SDK versions
    override val adapterVersion: String = AdapterVersion
    /**
     * Uses the same value that the factories pass to CloudXAdapterMetaData.
     */
    override val networkSdkVersion: String = MintegralSdkVersion
}
