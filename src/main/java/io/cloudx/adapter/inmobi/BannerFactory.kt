/*
 * Provides the banner adapter factory for the InMobi integration: each create call builds a fresh
 * InMobiBannerAdapter, and the metadata interface is delegated to an object built from
 * InMobiSdkVersion.
 */
package io.cloudx.adapter.inmobi

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterContainer
import io.cloudx.sdk.adapter.CloudXAdViewAdapterFactory
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.adapter.CloudXAdapterMetaData

object BannerFactory : CloudXAdViewAdapterFactory,
    CloudXAdapterMetaData by CloudXAdapterMetaData(InMobiSdkVersion) {
    override fun create(
        context: Context,
        adUnitId: String,
        adViewContainer: CloudXAdViewAdapterContainer,
        adm: String,
        serverExtras: Bundle,
        adViewSize: CloudXAdViewSize,
        listener: CloudXAdViewAdapterListener,
    ): CloudXAdViewAdapter {
        // The adapter's constructor takes serverExtras before adm, the reverse of create's
        // parameter order, so the arguments are reordered here.
        return InMobiBannerAdapter(
            context, adUnitId, adViewContainer, serverExtras, adm, adViewSize, listener
        )
    }
}
