/*
 * Builds a ConfigRequest by asking the app-info, device-info, advertising-ID and Android-ID
 * providers and the adapter metadata resolver once each, then copying their results into the
 * request fields. Every source is a defaulted parameter, so callers can pass their own while
 * normal use gets instances built from the context.
 */
package io.cloudx.sdk.internal.config

import android.content.Context
import io.cloudx.sdk.internal.advertisingid.AdvertisingIdData
import io.cloudx.sdk.internal.advertisingid.AdvertisingIdProvider
import io.cloudx.sdk.internal.appinfo.AppInfo
import io.cloudx.sdk.internal.appinfo.AppInfoProvider
import io.cloudx.sdk.internal.deviceinfo.AndroidIdProvider
import io.cloudx.sdk.internal.deviceinfo.DeviceInfo
import io.cloudx.sdk.internal.deviceinfo.DeviceInfoProvider
import io.cloudx.sdk.internal.initialization.AdapterMetadataResolver

/**
 * Default arguments are evaluated on every call, so each call obtains providers from context and
 * re-reads all sources with no caching here; pluginVersion stays null unless given, and toJson
 * then leaves it out.
 */
internal suspend fun createConfigRequest(
    context: Context,
    pluginVersion: String? = null,
    sdkVersion: String = "3.0.0",
    appInfoProvider: AppInfoProvider = AppInfoProvider.instance(context),
    deviceInfoProvider: DeviceInfoProvider = DeviceInfoProvider.instance(context),
    advertisingIdProvider: AdvertisingIdProvider = AdvertisingIdProvider.instance(context),
    androidIdProvider: AndroidIdProvider = AndroidIdProvider.instance(context),
    adapterMetadataResolver: AdapterMetadataResolver = AdapterMetadataResolver()
): ConfigRequest {

    val appInfo: AppInfo = appInfoProvider.getAppInfo()
    val deviceInfo: DeviceInfo = deviceInfoProvider.getDeviceInfo()
    // The limit-ad-tracking flag from this result drives two fields: when true, dnt becomes true
    // and ifv becomes null; when false, dnt is false and the Android ID is sent.
    val advertisingId: AdvertisingIdData = advertisingIdProvider.getAdvertisingId()

    return ConfigRequest(
        bundle = appInfo.packageName,
        os = deviceInfo.os,
        osVersion = deviceInfo.osVersion,
        deviceModel = deviceInfo.model,
        deviceManufacturer = deviceInfo.manufacturer,
        sdkVersion = sdkVersion,
        pluginVersion = pluginVersion,
        advertisingId = advertisingId.advertisingId,
        // The Android ID is always read but only sent when ad tracking is not limited.
        ifv = androidIdProvider.getAndroidId().let { if (advertisingId.isLimitAdTrackingEnabled) null else it },
        dnt = advertisingId.isLimitAdTrackingEnabled,
        adapterMetadata = adapterMetadataResolver.resolve(),
    )
}
