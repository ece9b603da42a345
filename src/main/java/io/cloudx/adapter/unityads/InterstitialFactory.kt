/*
 * Creates interstitial adapters by passing the unit id, server extras, ad markup and listener to
 * UnityAdsInterstitialAdapter; context is not forwarded. Its metadata comes from a
 * CloudXAdapterMetaData built with UnityAdsSdkVersion.
 */
package io.cloudx.adapter.unityads

import android.content.Context
import android.os.Bundle

import io.cloudx.sdk.adapter.CloudXAdapterMetaData
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterFactory
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener

/**
 * Reports network SDK UnityAdsSdkVersion like the other factories and MetadataProvider.
 */
object InterstitialFactory : CloudXInterstitialAdapterFactory, CloudXAdapterMetaData by CloudXAdapterMetaData(UnityAdsSdkVersion) {
    override fun create(
        context: Context,
        adUnitId: String,
        adm: String,
        serverExtras: Bundle,
        listener: CloudXInterstitialAdapterListener
    ): CloudXInterstitialAdapter {
        return UnityAdsInterstitialAdapter(adUnitId, serverExtras, adm, listener)
    }
}
