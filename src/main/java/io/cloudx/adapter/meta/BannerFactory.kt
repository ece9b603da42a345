/*
 * Builds Meta banner adapters for the CloudX SDK: create hands each request straight to
 * MetaBannerAdapter, and the factory's metadata is delegated to a CloudXAdapterMetaData built from
 * MetaSdkVersion.
 */
package io.cloudx.adapter.meta

import android.content.Context
import android.os.Bundle

import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterContainer
import io.cloudx.sdk.adapter.CloudXAdViewAdapterFactory
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.adapter.CloudXAdapterMetaData

/**
 * Reports the same network SDK version as InterstitialFactory.
 */
internal object BannerFactory : CloudXAdViewAdapterFactory, CloudXAdapterMetaData by CloudXAdapterMetaData(
	sdkVersion = MetaSdkVersion
) {

	/**
	 * Arguments are positional, with serverExtras placed before adm (the reverse of this
	 * signature), so MetaBannerAdapter's constructor must take them in that order.
	 */
	override fun create(
		context: Context,
		adUnitId: String,
		adViewContainer: CloudXAdViewAdapterContainer,
		adm: String,
		serverExtras: Bundle,
		adViewSize: CloudXAdViewSize,
		listener: CloudXAdViewAdapterListener,
	): CloudXAdViewAdapter = MetaBannerAdapter(
		context,
		adUnitId,
		adViewContainer,
		serverExtras,
		adm,
		adViewSize,
		listener
	)

}
