package io.cloudx.adapter.mintegral

import io.cloudx.sdk.adapter.CloudXAdapterMetadataProvider

internal object MetadataProvider : CloudXAdapterMetadataProvider {

    // SDK versions
    override val adapterVersion: String = "3.0.0"
    /**
     * Same string the Mintegral factories pass to CloudXAdapterMetaData.
     */
    override val networkSdkVersion: String = "17.0.91"
}
