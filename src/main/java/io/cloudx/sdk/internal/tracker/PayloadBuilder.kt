package io.cloudx.sdk.internal.tracker

import android.content.Context
import io.cloudx.sdk.internal.appinfo.AppInfoProvider
import io.cloudx.sdk.internal.deviceinfo.DeviceInfoProvider
import io.cloudx.sdk.internal.geo.GeoInfo
import io.cloudx.sdk.internal.privacy.PrivacyService
import org.json.JSONObject

/**
 * Builds the payload of tracking events: the session's app, device and impression counts at the
 * time of the event, the tracking fields ([TrackingFieldResolver]) and the event's own fields.
 *
 * Payload keys: `accountId`, `appId`, `appKey`, `sessionId`, `sdkVersion`, `pluginVersion` (when
 * set), `appBundle`, `appVersion`, `os`, `osVersion`, `deviceManufacturer`, `deviceModel`,
 * `country` (when known), `session` (the [SessionMetrics]), `tracking` (the tracker fields joined
 * by `;`), then the event's fields (which may replace any of these).
 */
internal class PayloadBuilder(
    private val accountId: String,
    private val appId: String,
    private val configKey: String,
    private val sessionId: String,
    private val sdkVersion: String,
    private val pluginVersion: String?,
    private val appBundle: String,
    private val appVersion: String,
    private val deviceManufacturer: String,
    private val deviceModel: String,
    private val osVersion: String,
    /** The country when privacy allows sending it, asked at each event. */
    private val country: () -> String?,
    private val sessionMetricsTracker: SessionMetricsTracker,
    private val trackingFieldResolver: TrackingFieldResolver,
) {
    /**
     * The payload of an event as a JSON object string. [tracking] is the event's tracking field
     * payload; null resolves the fields outside any auction. [fields] values must be JSON values
     * (String, Number, Boolean, JSONObject, JSONArray) or null, which leaves the key out.
     */
    fun build(
        tracking: String? = null,
        fields: Map<String, Any?> = emptyMap(),
    ): String = JSONObject().apply {
        put("accountId", accountId)
        put("appId", appId)
        put("appKey", configKey)
        put("sessionId", sessionId)
        put("sdkVersion", sdkVersion)
        pluginVersion?.let { put("pluginVersion", it) }
        put("appBundle", appBundle)
        put("appVersion", appVersion)
        put("os", "android")
        put("osVersion", osVersion)
        put("deviceManufacturer", deviceManufacturer)
        put("deviceModel", deviceModel)
        country()?.let { put("country", it) }
        put("session", sessionMetricsTracker.getMetrics().toJson())
        put("tracking", tracking ?: trackingFieldResolver.buildPayload(auctionId = null, bid = null))
        fields.forEach { (key, value) -> if (value != null) put(key, value) }
    }.toString()

    private fun SessionMetrics.toJson() = JSONObject().apply {
        put("impsAll", sessionImpsAll)
        put("impsBanner", sessionImpsBanner)
        put("impsMrec", sessionImpsMrec)
        put("impsInterstitial", sessionImpsInterstitial)
        put("impsRewarded", sessionImpsRewarded)
        put("duration", sessionDuration.toDouble())
    }

    companion object {
        /** SDK version reported in tracking payloads. */
        private const val SDK_VERSION = "3.0.0"

        /**
         * Reads the app's package and version and the device's make, model and OS version once.
         * [privacyService] decides at each event whether the country, which comes from [geoData],
         * may be sent.
         */
        fun create(
            appContext: Context,
            accountId: String,
            appId: String,
            configKey: String,
            sessionId: String,
            sessionMetricsTracker: SessionMetricsTracker,
            trackingFieldResolver: TrackingFieldResolver,
            geoData: GeoInfo,
            privacyService: PrivacyService,
            pluginVersion: String?,
        ): PayloadBuilder {
            val appInfo = AppInfoProvider.instance(appContext).getAppInfo()
            val deviceInfo = DeviceInfoProvider.instance(appContext).getDeviceInfo()
            return PayloadBuilder(
                accountId = accountId,
                appId = appId,
                configKey = configKey,
                sessionId = sessionId,
                sdkVersion = SDK_VERSION,
                pluginVersion = pluginVersion,
                appBundle = appInfo.packageName,
                appVersion = appInfo.appVersion,
                deviceManufacturer = deviceInfo.manufacturer,
                deviceModel = deviceInfo.model,
                osVersion = deviceInfo.osVersion,
                country = { if (privacyService.shouldClearPersonalData()) null else geoData.getCountry() },
                sessionMetricsTracker = sessionMetricsTracker,
                trackingFieldResolver = trackingFieldResolver,
            )
        }
    }
}
