/*
 * Creates Mintegral interstitial adapters and reports MintegralSdkVersion through the delegated
 * CloudXAdapterMetaData.
 */
package io.cloudx.adapter.mintegral

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.adapter.CloudXAdapterMetaData
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterFactory
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener

internal object InterstitialFactory : CloudXInterstitialAdapterFactory, CloudXAdapterMetaData by CloudXAdapterMetaData(MintegralSdkVersion) {
    /**
     * Returns a new MintegralInterstitialAdapter on each call. Note that serverExtras is passed
     * ahead of adm.
     */
    override fun create(
        context: Context,
        adUnitId: String,
        adm: String,
        serverExtras: Bundle,
        listener: CloudXInterstitialAdapterListener
    ): CloudXInterstitialAdapter = MintegralInterstitialAdapter(
        context,
        adUnitId,
        serverExtras,
        adm,
        listener
    )
}
