package io.cloudx.adapter.vungle

import io.cloudx.sdk.adapter.CloudXAdapterMetadataProvider

object MetadataProvider : CloudXAdapterMetadataProvider {
    override val adapterVersion: String = "3.0.0"
    /**
     * Must match the "7.7.1" that the banner, interstitial and rewarded factories declare.
     */
    override val networkSdkVersion: String = "7.7.1"
}
