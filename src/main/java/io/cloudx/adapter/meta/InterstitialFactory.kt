/*
 * Builds Meta interstitial adapters: create passes its inputs to MetaInterstitialAdapter by name,
 * and version metadata is delegated to a CloudXAdapterMetaData built from MetaSdkVersion.
 */
package io.cloudx.adapter.meta

import android.content.Context
import android.os.Bundle

import io.cloudx.sdk.adapter.CloudXAdapterMetaData
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterFactory
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener

internal object InterstitialFactory : CloudXInterstitialAdapterFactory, CloudXAdapterMetaData by CloudXAdapterMetaData(
	sdkVersion = MetaSdkVersion
) {
	/**
	 * adUnitId is passed as the adapter's placementId, and named arguments keep each value bound
	 * to its parameter whatever the constructor's order.
	 */
	override fun create(
		context: Context,
		adUnitId: String,
		adm: String,
		serverExtras: Bundle,
		listener: CloudXInterstitialAdapterListener,
	): CloudXInterstitialAdapter = MetaInterstitialAdapter(
		context = context,
		placementId = adUnitId,
		serverExtras = serverExtras,
		adm = adm,
		listener = listener
	)
}
