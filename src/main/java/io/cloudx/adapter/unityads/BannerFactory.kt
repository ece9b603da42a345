/*
 * Builds banner adapters for the CloudX SDK by handing each request to UnityAdsBannerAdapter. The
 * factory is a stateless singleton, and its metadata is delegated to a CloudXAdapterMetaData built
 * from UnityAdsSdkVersion.
 */
package io.cloudx.adapter.unityads

import android.content.Context
import android.os.Bundle

import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterContainer
import io.cloudx.sdk.adapter.CloudXAdViewAdapterFactory
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.adapter.CloudXAdapterMetaData

/**
 * Reports network SDK version UnityAdsSdkVersion, the same as MetadataProvider.networkSdkVersion
 * and the other factories.
 */
object BannerFactory : CloudXAdViewAdapterFactory, CloudXAdapterMetaData by CloudXAdapterMetaData(UnityAdsSdkVersion) {
    override fun create(
        context: Context,
        adUnitId: String,
        adViewContainer: CloudXAdViewAdapterContainer,
        adm: String,
        serverExtras: Bundle,
        adViewSize: CloudXAdViewSize,
        listener: CloudXAdViewAdapterListener,
    ): CloudXAdViewAdapter {
        // The argument order differs from create's: serverExtras comes before adm, and context is
        // not passed on.
        return UnityAdsBannerAdapter(adUnitId, adViewContainer, serverExtras, adm, adViewSize, listener)
    }
}
