/*
 * Builds the interstitial adapter for this network. It forwards the context, ad unit, markup,
 * server extras and listener to `VungleInterstitialAdapter`. It keeps no state, and its metadata
 * reports `VungleSdkVersion`.
 */
package io.cloudx.adapter.vungle

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.adapter.CloudXAdapterMetaData
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterFactory
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener

internal object InterstitialFactory : CloudXInterstitialAdapterFactory, CloudXAdapterMetaData by CloudXAdapterMetaData(VungleSdkVersion) {
    override fun create(
        context: Context,
        adUnitId: String,
        adm: String,
        serverExtras: Bundle,
        listener: CloudXInterstitialAdapterListener
    ): CloudXInterstitialAdapter {
        // The constructor takes `serverExtras` before `adm`, the reverse of `create`'s parameter
        // order.
        return VungleInterstitialAdapter(
            context,
            adUnitId,
            serverExtras,
            adm,
            listener
        )
    }
}
