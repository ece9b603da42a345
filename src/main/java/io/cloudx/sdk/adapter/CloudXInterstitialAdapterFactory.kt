/*
 * Creates an interstitial adapter from ad markup and server extras, wiring the listener at
 * creation; as CloudXAdapterMetaData it also reports sdkVersion.
 */
package io.cloudx.sdk.adapter

import android.content.Context
import android.os.Bundle

interface CloudXInterstitialAdapterFactory : CloudXAdapterMetaData {

    fun create(
        context: Context,
        adUnitId: String,
        adm: String,
        serverExtras: Bundle,
        listener: CloudXInterstitialAdapterListener
    ): CloudXInterstitialAdapter

}
