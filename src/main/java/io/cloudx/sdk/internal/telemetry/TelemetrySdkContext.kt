package io.cloudx.sdk.internal.telemetry

import io.cloudx.sdk.internal.appinfo.AppInfo
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.deviceinfo.DeviceInfo
import io.cloudx.sdk.internal.geo.GeoInfo
import org.json.JSONObject

/**
 * SDK context for telemetry events.
 * Fields shared across all events, created from Config and device/app information.
 */
data class TelemetrySdkContext(
    // Configuration fields
    val sessionId: String,
    val accountId: String,
    val organizationId: String,
    val appBundle: String,
    val appId: String,
    // SDK fields
    val sdkVersion: String,
    val pluginVersion: String?, // Nullable
    // Device fields
    val deviceOS: String,
    val deviceCountry: String?, // Nullable
    val deviceName: String,
    val deviceType: String,
    val osVersion: String,
    val deviceIFA: String,
    // Test field
    val test: Int
) {

    /**
     * deviceOS is always "Android". deviceName joins manufacturer and model with a space, e.g. "M"
     * and "X" give "M X". deviceType is "tablet" or "phone", nothing else.
     */
    companion object {

        /**
         * Create TelemetrySdkContext from SDK components.
         *
         * @param config SDK configuration (sessionId, accountId, organizationId, appId)
         * @param appInfo App information (packageName)
         * @param deviceInfo Device information (manufacturer, model, isTablet, osVersion)
         * @param geoInfo Geographic location info (country)
         * @param advertisingId Device IFA
         * @param sdkVersion SDK version string
         * @param pluginVersion Plugin version (nullable)
         * @param testModeValue Test field value
         * @return TelemetrySdkContext
         */
        internal fun create(
            config: Config,
            appInfo: AppInfo,
            deviceInfo: DeviceInfo,
            geoInfo: GeoInfo,
            advertisingId: String,
            sdkVersion: String,
            pluginVersion: String?,
            testModeValue: Int
        ): TelemetrySdkContext = TelemetrySdkContext(
            sessionId = config.sessionId,
            accountId = config.accountId,
            organizationId = config.organizationId,
            appBundle = appInfo.packageName,
            appId = config.appId,
            sdkVersion = sdkVersion,
            pluginVersion = pluginVersion,
            deviceOS = "Android",
            deviceCountry = geoInfo.getCountry(),
            deviceName = "${deviceInfo.manufacturer} ${deviceInfo.model}",
            deviceType = if (deviceInfo.isTablet) "tablet" else "phone",
            osVersion = deviceInfo.osVersion,
            deviceIFA = advertisingId,
            test = testModeValue
        )
    }

    /**
     * Serializes TelemetrySdkContext to JSONObject; blank optional fields are omitted.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        // Required keys are always written, even when their strings are empty. Only
        // organizationId, pluginVersion and deviceCountry can be absent.
        put("sessionId", sessionId)
        put("accountId", accountId)
        // A blank organizationId, e.g. "" or "  ", leaves the key out rather than sending an empty
        // value.
        organizationId.takeIf { it.isNotBlank() }?.let { put("organizationId", it) }
        put("appBundle", appBundle)
        put("appId", appId)
        put("sdkVersion", sdkVersion)
        // Null and blank are treated alike here and for deviceCountry: the key is omitted.
        pluginVersion?.takeIf { it.isNotBlank() }?.let { put("pluginVersion", it) }
        put("deviceOS", deviceOS)
        deviceCountry?.takeIf { it.isNotBlank() }?.let { put("deviceCountry", it) }
        put("deviceName", deviceName)
        put("deviceType", deviceType)
        put("osVersion", osVersion)
        put("deviceIFA", deviceIFA)
        // test is written as an int, not a boolean.
        put("test", test)
    }
}
