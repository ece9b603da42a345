package io.cloudx.adapter.vungle

import io.cloudx.sdk.adapter.CloudXAdapterMetadataProvider

object MetadataProvider : CloudXAdapterMetadataProvider {
    override val adapterVersion: String = AdapterVersion
    /**
     * The banner, interstitial and rewarded factories declare the same VungleSdkVersion.
     */
    override val networkSdkVersion: String = VungleSdkVersion
}
