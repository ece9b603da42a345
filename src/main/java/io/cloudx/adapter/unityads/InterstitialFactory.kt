package io.cloudx.adapter.unityads

import android.content.Context
import android.os.Bundle

import io.cloudx.sdk.adapter.CloudXAdapterMetaData
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterFactory
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener

/**
 * Reports network SDK 4.17.0 like the other factories and MetadataProvider, so keep them in step.
 */
object InterstitialFactory : CloudXInterstitialAdapterFactory, CloudXAdapterMetaData by CloudXAdapterMetaData("4.17.0") {
    override fun create(
        context: Context,
        adUnitId: String,
        adm: String,
        serverExtras: Bundle,
        listener: CloudXInterstitialAdapterListener
    ): CloudXInterstitialAdapter {
        // The adapter takes serverExtras before adm.
        return UnityAdsInterstitialAdapter(adUnitId, serverExtras, adm, listener)
    }
}
