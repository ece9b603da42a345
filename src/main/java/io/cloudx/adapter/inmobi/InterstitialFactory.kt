/*
 * Object through which the CloudX SDK creates InMobi interstitial adapters. Its metadata members
 * are delegated to a CloudXAdapterMetaData instance.
 */
package io.cloudx.adapter.inmobi

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.adapter.CloudXAdapterMetaData
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterFactory
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener

/**
 * Reports InMobiSdkVersion, as networkSdkVersion in MetadataProvider does.
 */
object InterstitialFactory :
    CloudXInterstitialAdapterFactory,
    CloudXAdapterMetaData by CloudXAdapterMetaData(InMobiSdkVersion) {

    override fun create(
        context: Context,
        adUnitId: String,
        adm: String,
        serverExtras: Bundle,
        listener: CloudXInterstitialAdapterListener,
    ): CloudXInterstitialAdapter {
        // Nothing is validated here. Every argument goes straight to a new
        // InMobiInterstitialAdapter, so each call yields a separate adapter instance.
        return InMobiInterstitialAdapter(
            context = context,
            adUnitId = adUnitId,
            serverExtras = serverExtras,
            adm = adm,
            listener = listener,
        )
    }
}
