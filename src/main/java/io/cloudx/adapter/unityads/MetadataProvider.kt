package io.cloudx.adapter.unityads

import io.cloudx.sdk.adapter.CloudXAdapterMetadataProvider

object MetadataProvider : CloudXAdapterMetadataProvider {
    /**
     * Must match the version strings in the MediationInfo objects built for initialization and bid
     * tokens.
     */
    override val adapterVersion: String = "3.0.0"

    override val networkSdkVersion: String = "4.17.0"
}
