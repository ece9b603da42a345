/*
 * Creates Mintegral banner adapters. Each create call builds a new MintegralBannerAdapter that
 * receives the container and size it is given, and the metadata is delegated to
 * CloudXAdapterMetaData built from MintegralSdkVersion.
 */
package io.cloudx.adapter.mintegral

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterContainer
import io.cloudx.sdk.adapter.CloudXAdViewAdapterFactory
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.adapter.CloudXAdapterMetaData

/**
 * Reports the same version string, MintegralSdkVersion, as MetadataProvider.networkSdkVersion.
 */
internal object BannerFactory : CloudXAdViewAdapterFactory, CloudXAdapterMetaData by CloudXAdapterMetaData(MintegralSdkVersion) {
    /**
     * Nothing is cached, so every call yields a separate adapter. The constructor expects
     * serverExtras before adm, which is swapped relative to this signature; keep that order when
     * editing the call.
     */
    override fun create(
        context: Context,
        adUnitId: String,
        adViewContainer: CloudXAdViewAdapterContainer,
        adm: String,
        serverExtras: Bundle,
        adViewSize: CloudXAdViewSize,
        listener: CloudXAdViewAdapterListener
    ): CloudXAdViewAdapter =
        MintegralBannerAdapter(
            context,
            adUnitId,
            adViewContainer,
            serverExtras,
            adm,
            adViewSize,
            listener
        )
}
