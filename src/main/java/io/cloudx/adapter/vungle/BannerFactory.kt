/*
 * Builds the banner adapter for this network. The host SDK passes the slot's container, ad markup,
 * server extras and size, and gets back a `VungleBannerAdapter`. The factory has no state of its
 * own. Its metadata reports `VungleSdkVersion` through delegation.
 */
package io.cloudx.adapter.vungle

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterContainer
import io.cloudx.sdk.adapter.CloudXAdViewAdapterFactory
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.adapter.CloudXAdapterMetaData

/**
 * Declares the same network SDK version as MetadataProvider.networkSdkVersion and the other
 * factories.
 */
internal object BannerFactory : CloudXAdViewAdapterFactory, CloudXAdapterMetaData by CloudXAdapterMetaData(VungleSdkVersion) {

    override fun create(
        context: Context,
        adUnitId: String,
        adViewContainer: CloudXAdViewAdapterContainer,
        adm: String,
        serverExtras: Bundle,
        adViewSize: CloudXAdViewSize,
        listener: CloudXAdViewAdapterListener,
    ): CloudXAdViewAdapter {
        // The argument order differs from `create`'s parameter order, because the adapter's
        // constructor takes `serverExtras` before `adm`. Keep that order if either signature
        // changes.
        return VungleBannerAdapter(
            context,
            adUnitId,
            adViewContainer,
            serverExtras,
            adm,
            adViewSize,
            listener
        )
    }
}
