/*
 * Exposes the adapter version and the Unity Ads SDK version to the CloudX SDK as constant
 * metadata.
 */
package io.cloudx.adapter.unityads

import io.cloudx.sdk.adapter.CloudXAdapterMetadataProvider

object MetadataProvider : CloudXAdapterMetadataProvider {
    override val adapterVersion: String = AdapterVersion

    override val networkSdkVersion: String = UnityAdsSdkVersion
}
