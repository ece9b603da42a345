/*
 * Fetches and parses the SDK config. fetchConfig builds an authenticated POST, runs it with
 * retries inside withIOContext, and maps the status code to a result. A 200 body goes to
 * jsonToConfig, which assembles Config from private per-section parsers. Every exception thrown in
 * any of those parsers reaches the single catch in jsonToConfig, so one bad section fails the
 * whole config with NETWORK_INVALID_RESPONSE. jsonToBundle and optStringOrNull are internal and
 * are also used when parsing bid responses.
 */
package io.cloudx.sdk.internal.config

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogLevel
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.httpclient.CXRequestType
import io.cloudx.sdk.internal.httpclient.CloudXHttpClient
import io.cloudx.sdk.internal.httpclient.JSON_MEDIA_TYPE
import io.cloudx.sdk.internal.httpclient.RetryStrategy
import io.cloudx.sdk.internal.httpclient.executeWithRetry
import io.cloudx.sdk.internal.httpclient.standardCloudXNoContentHandler
import io.cloudx.sdk.internal.httpclient.withBearerAuth
import io.cloudx.sdk.internal.remotelog.RemoteLogConfig
import io.cloudx.sdk.internal.telemetry.TelemetryMetricConfig
import io.cloudx.sdk.internal.telemetry.TelemetryMetricsConfig
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.internal.toAdNetwork
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.util.withIOContext
import io.cloudx.sdk.toFailure
import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.CancellationException
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Shared by fetchConfig, for failed fetches, and by parseAdUnit, for skipped ad units.
 */
private val logger = CXLogger.forComponent("ConfigApi")

/**
 * Fetches the SDK config: POSTs the [ConfigRequest] JSON ([toJson]) to [endpointUrl] with
 * `Authorization: Bearer <appKey>`.
 *
 * Answers:
 * - 200: the config JSON below, parsed into [Config]; a body that does not parse →
 *   [CloudXErrorCode.NETWORK_INVALID_RESPONSE].
 * - 204 with `X-CloudX-Status: ADS_DISABLED`: the SDK is switched off for this app →
 *   [CloudXErrorCode.SDK_DISABLED] (any other 204 → [CloudXErrorCode.NO_FILL]).
 * - 401/403 (app key rejected) and other 4xx → [CloudXErrorCode.NETWORK_CLIENT_ERROR]; 429 →
 *   [CloudXErrorCode.NETWORK_TOO_MANY_REQUESTS]; 5xx → [CloudXErrorCode.NETWORK_SERVER_ERROR].
 *
 * Config JSON (keys are [Config]'s property names; `?` marks optional keys):
 * ```
 * {
 *   "accountId", "organizationId", "sessionId", "appId", "accountName": string,
 *   "auctionEndpointUrl", "trackingEndpointUrl", "winLossEndpointUrl", "geoEndpointUrl": string,
 *   "ilrdEndpointUrl"?, "sdkInitEndpointUrl"?, "sdkBidReqEndpointUrl"?, "sdkLoadSuccessEndpointUrl"?,
 *   "sdkLossEndpointUrl"?, "sdkImpressionEndpointUrl"?, "sdkClickEndpointUrl"?, "sdkRewardEndpointUrl"?,
 *   "sdkErrorEndpointUrl"?, "sdkMetricsEndpointUrl"?, "sdkCrashEndpointUrl"?, "sdkLogEndpointUrl"?: string,
 *   "bidders": [{"network": "meta" (wire name, see toBidRequestString), "initData": {key: string | [string]}}],
 *   "adUnits": [{"id": string, "type": "banner" | "mrec" | "interstitial" | "rewarded",
 *                "bidResponseTimeoutMillis": int, "adapterLoadTimeoutMillis": int,
 *                "bidRequestMaxRetries"?: int (0),
 *                "refreshRateMillis": int (banner, mrec), "reward": {"label": string, "amount": int} (rewarded)}],
 *   "trackers"?: [string], "geoHeaders"?: [{"source": string, "target": string}],
 *   "winLossNotificationPayloadConfig"?: {key: string},
 *   "metrics"?: {MetricsConfig's properties},
 *   "deviceConfig"?: {"test"?: int, "debug"?: bool}, "locationSharingEnabled"?: bool,
 *   "remoteLogConfig"?: {"minLevel": CloudXLogLevel name, "messageFilters"?: [string], "durationSeconds"?: long,
 *                        "maxEntries"?: int, "maxQueueSize"?: int, "sendIntervalSeconds"?: long},
 *   "telemetryMetricsConfig"?: {"sendIntervalSeconds"?, "maxQueueSize"?, "sampleRate"?,
 *                               "metrics"?: {metricName: {"sampleRate"?: double}}}
 * }
 * ```
 * Ad units of an unknown type are skipped. Missing optional keys take [Config]'s defaults.
 */
internal class ConfigApi(
    context: Context,
    private val endpointUrl: String = CXDebugConfig.configEndpointOverride ?: PRODUCTION_CONFIG_URL,
    private val retry: RetryStrategy = RetryStrategy.Exponential(maxRetries = 2),
    private val httpClient: OkHttpClient = CloudXHttpClient.instance(context),
) {
    suspend fun fetchConfig(appKey: String, configRequest: ConfigRequest): CXResult<Config> {
        val request = Request.Builder()
            .url(endpointUrl)
            .withBearerAuth(appKey)
            .tag(CXRequestType::class.java, CXRequestType.CONFIG)
            .post(configRequest.toJson().toRequestBody(JSON_MEDIA_TYPE))
            .build()
        // Applied only to 204 answers, together with the body that has already been read as a
        // string.
        val noContentHandler = standardCloudXNoContentHandler()

        return withIOContext {
            try {
                // use closes the response on every branch, including when jsonToConfig or the
                // handler throws. How many attempts are made comes from retry.
                httpClient.executeWithRetry(request = request, retry = retry).use { response ->
                    val body = response.body?.string().orEmpty()
                    // when takes the first matching branch. So 401, 403 and 429 must stay above
                    // the 400..499 range. For example, 403 gives "App key rejected", while 404
                    // falls to the generic client error. A code outside every listed branch, such
                    // as 302, becomes NETWORK_ERROR.
                    when (response.code) {
                        200 -> jsonToConfig(body)
                        204 -> noContentHandler(response, body)
                        401, 403 -> CloudXErrorCode.NETWORK_CLIENT_ERROR
                            .toFailure("App key rejected (HTTP ${response.code}): $body")
                        429 -> CloudXErrorCode.NETWORK_TOO_MANY_REQUESTS.toFailure()
                        in 400..499 -> CloudXErrorCode.NETWORK_CLIENT_ERROR.toFailure("HTTP ${response.code}: $body")
                        in 500..599 -> CloudXErrorCode.NETWORK_SERVER_ERROR.toFailure("HTTP ${response.code}: $body")
                        else -> CloudXErrorCode.NETWORK_ERROR.toFailure("HTTP ${response.code}: $body")
                    }
                }
            } catch (cancellation: CancellationException) {
                // Cancellation is rethrown unchanged so it propagates instead of turning into a
                // failure result.
                throw cancellation
            } catch (timeout: InterruptedIOException) {
                // This catch must stay above the IOException catch, because InterruptedIOException
                // (which covers socket timeouts) is a subclass of IOException and would otherwise
                // be reported as NETWORK_ERROR.
                CloudXErrorCode.NETWORK_TIMEOUT.toFailure(timeout.message, timeout)
            } catch (ioe: IOException) {
                CloudXErrorCode.NETWORK_ERROR.toFailure(ioe.message, ioe)
            }
        }.also {
            // Logs every failure, whether it came from transport, status mapping, the 204 handler
            // or parsing. The result itself is returned unchanged.
            if (it is CXResult.Failure) logger.e("Config fetch failed: ${it.error}")
        }
    }

    companion object {
        /** Where the config is fetched unless [CXDebugConfig.configEndpointOverride] is set. */
        const val PRODUCTION_CONFIG_URL = "https://sdk-config.cloudx.io/v1/config"
    }
}

/**
 * Parses the config JSON described on [ConfigApi]; malformed JSON or a missing required key gives
 * [CloudXErrorCode.NETWORK_INVALID_RESPONSE].
 */
internal fun jsonToConfig(json: String): CXResult<Config> = try {
    // A missing required key makes getString throw. That exception, like malformed JSON, lands in
    // the catch below rather than producing a partial Config.
    val root = JSONObject(json)
    Config(
        accountId = root.getString("accountId"),
        organizationId = root.getString("organizationId"),
        sessionId = root.getString("sessionId"),
        appId = root.getString("appId"),
        accountName = root.getString("accountName"),
        auctionEndpointUrl = root.getString("auctionEndpointUrl"),
        trackingEndpointUrl = root.getString("trackingEndpointUrl"),
        winLossEndpointUrl = root.getString("winLossEndpointUrl"),
        geoEndpointUrl = root.getString("geoEndpointUrl"),
        ilrdEndpointUrl = root.optStringOrNull("ilrdEndpointUrl"),
        sdkInitEndpointUrl = root.optStringOrNull("sdkInitEndpointUrl"),
        sdkBidReqEndpointUrl = root.optStringOrNull("sdkBidReqEndpointUrl"),
        sdkLoadSuccessEndpointUrl = root.optStringOrNull("sdkLoadSuccessEndpointUrl"),
        sdkLossEndpointUrl = root.optStringOrNull("sdkLossEndpointUrl"),
        sdkImpressionEndpointUrl = root.optStringOrNull("sdkImpressionEndpointUrl"),
        sdkClickEndpointUrl = root.optStringOrNull("sdkClickEndpointUrl"),
        sdkRewardEndpointUrl = root.optStringOrNull("sdkRewardEndpointUrl"),
        sdkErrorEndpointUrl = root.optStringOrNull("sdkErrorEndpointUrl"),
        sdkMetricsEndpointUrl = root.optStringOrNull("sdkMetricsEndpointUrl"),
        sdkCrashEndpointUrl = root.optStringOrNull("sdkCrashEndpointUrl"),
        sdkLogEndpointUrl = root.optStringOrNull("sdkLogEndpointUrl"),
        bidders = root.optJSONArray("bidders").objects().associate {
            // associate keeps the last entry when two bidders resolve to the same network. A
            // missing bidders array gives an empty map.
            it.getString("network").toAdNetwork() to
                Config.Bidder(jsonToBundle(it.optJSONObject("initData") ?: JSONObject()))
        },
        adUnits = root.optJSONArray("adUnits").objects()
            .mapNotNull { parseAdUnit(it) }
            .associateBy { it.id },
        trackers = root.optJSONArray("trackers").strings(),
        geoHeaders = root.optJSONArray("geoHeaders").objects().map {
            // Both keys are required for every header; one incomplete entry fails the whole
            // config.
            Config.GeoHeader(source = it.getString("source"), target = it.getString("target"))
        },
        winLossNotificationPayloadConfig = root.optJSONObject("winLossNotificationPayloadConfig")
            ?.let { payload -> payload.keys().asSequence().associateWith { payload.getString(it) } }
            ?: emptyMap(),
        metrics = root.optJSONObject("metrics")?.let { parseMetricsConfig(it) } ?: Config.MetricsConfig(),
        deviceConfig = root.optJSONObject("deviceConfig")?.let {
            // A deviceConfig object with neither key still gives test 0 and debug false.
            Config.DeviceConfig(test = it.optInt("test", 0), debug = it.optBoolean("debug", false))
        } ?: Config.DeviceConfig(),
        locationSharingEnabled = root.optBoolean("locationSharingEnabled", true),
        remoteLogConfig = root.optJSONObject("remoteLogConfig")?.let { parseRemoteLogConfig(it) },
        telemetryMetricsConfig = root.optJSONObject("telemetryMetricsConfig")
            ?.let { parseTelemetryMetricsConfig(it) } ?: TelemetryMetricsConfig(),
        rawJson = root,
    ).toSuccess()
} catch (e: Exception) {
    CloudXErrorCode.NETWORK_INVALID_RESPONSE.toFailure("Malformed config: ${e.message}", e)
}

/**
 * The four common keys are read before the type is checked. An unknown-type unit that lacks
 * bidResponseTimeoutMillis therefore throws and fails the whole config instead of being skipped.
 */
private fun parseAdUnit(json: JSONObject): Config.AdUnit? {
    val id = json.getString("id")
    val bidTimeout = json.getInt("bidResponseTimeoutMillis")
    val loadTimeout = json.getInt("adapterLoadTimeoutMillis")
    // When absent, the unit gets 0 retries.
    val maxRetries = json.optInt("bidRequestMaxRetries", 0)
    // Lowercasing means "MREC" or "Banner" also match. refreshRateMillis is required only for
    // banner and mrec units, and reward only for rewarded units.
    return when (val type = json.getString("type").lowercase()) {
        "banner" -> Config.AdUnit.Banner.Standard(id, bidTimeout, loadTimeout, maxRetries, json.getInt("refreshRateMillis"))
        "mrec" -> Config.AdUnit.Banner.MREC(id, bidTimeout, loadTimeout, maxRetries, json.getInt("refreshRateMillis"))
        "interstitial" -> Config.AdUnit.Interstitial(id, bidTimeout, loadTimeout, maxRetries)
        "rewarded" -> json.getJSONObject("reward").let { reward ->
            Config.AdUnit.Rewarded(
                id, bidTimeout, loadTimeout, maxRetries,
                CloudXReward(reward.getString("label"), reward.getInt("amount"))
            )
        }
        else -> {
            logger.w("Skipping ad unit $id of unknown type '$type'")
            // The null is dropped by mapNotNull in jsonToConfig, so the unit is simply absent from
            // adUnits. Because associateBy keeps the last unit with a given id, a later duplicate
            // id replaces an earlier one.
            null
        }
    }
}

/**
 * When the metrics object is present, missing numeric keys default to 60 seconds, 300 entries and
 * a sample rate of 1.0. The flags stay null when absent or JSON null. A flag value that getBoolean
 * cannot read fails the whole config.
 */
private fun parseMetricsConfig(json: JSONObject) = Config.MetricsConfig(
    sendIntervalSeconds = json.optLong("sendIntervalSeconds", 60L),
    maxQueueSize = json.optInt("maxQueueSize", 300),
    sampleRate = json.optDouble("sampleRate", 1.0),
    sdkApiCallsEnabled = json.optBooleanOrNull("sdkApiCallsEnabled"),
    networkCallsEnabled = json.optBooleanOrNull("networkCallsEnabled"),
    networkCallsBidReqEnabled = json.optBooleanOrNull("networkCallsBidReqEnabled"),
    networkCallsInitSdkReqEnabled = json.optBooleanOrNull("networkCallsInitSdkReqEnabled"),
    networkCallsGeoReqEnabled = json.optBooleanOrNull("networkCallsGeoReqEnabled"),
    networkCallsAdapterInitEnabled = json.optBooleanOrNull("networkCallsAdapterInitEnabled"),
    networkCallsAdapterLoadEnabled = json.optBooleanOrNull("networkCallsAdapterLoadEnabled"),
    networkCallsAdapterErrorEnabled = json.optBooleanOrNull("networkCallsAdapterErrorEnabled"),
    networkCallsTimeToFirstAdEnabled = json.optBooleanOrNull("networkCallsTimeToFirstAdEnabled"),
    networkCallsBidTokenEnabled = json.optBooleanOrNull("networkCallsBidTokenEnabled"),
)

/**
 * minLevel is matched case-insensitively against the CloudXLogLevel names. An unknown name makes
 * first throw, which fails the entire config and not only remote logging. durationSeconds and
 * maxEntries stay null when absent. The queue size defaults to 300 and the send interval to 10
 * seconds.
 */
private fun parseRemoteLogConfig(json: JSONObject) = RemoteLogConfig(
    minLevel = json.getString("minLevel").let { name ->
        CloudXLogLevel.entries.first { it.name.equals(name, ignoreCase = true) }
    },
    messageFilters = json.optJSONArray("messageFilters").strings(),
    durationSeconds = if (json.isNull("durationSeconds")) null else json.getLong("durationSeconds"),
    maxEntries = if (json.isNull("maxEntries")) null else json.getInt("maxEntries"),
    maxQueueSize = json.optInt("maxQueueSize", 300),
    sendIntervalSeconds = json.optLong("sendIntervalSeconds", 10L),
)

private fun parseTelemetryMetricsConfig(json: JSONObject) = TelemetryMetricsConfig(
    sendIntervalSeconds = json.optLong("sendIntervalSeconds", 60L),
    maxQueueSize = json.optInt("maxQueueSize", 300),
    sampleRate = json.optDouble("sampleRate", 1.0),
    metrics = json.optJSONObject("metrics")?.let { metrics ->
        metrics.keys().asSequence().associateWith {
            // Each entry under metrics must be an object, otherwise getJSONObject throws. A
            // missing sampleRate gives 1.0 for that metric.
            TelemetryMetricConfig(sampleRate = metrics.getJSONObject(it).optDouble("sampleRate", 1.0))
        }
    } ?: emptyMap(),
)

/**
 * A JSON object as a Bundle of strings: arrays become string arrays, any other value its text.
 * Used for bidder init data and bid adapter extras.
 */
internal fun jsonToBundle(json: JSONObject): Bundle = Bundle().apply {
    // Worked example: {"a":"x","b":[1,2],"d":5} gives a="x", b=["1","2"] and d="5", because
    // getString coerces non-string values to text.
    json.keys().forEach { key ->
        when (val value = json.get(key)) {
            is JSONArray -> putStringArray(key, Array(value.length()) { value.getString(it) })
            // A key whose value is JSON null gets no Bundle entry at all.
            JSONObject.NULL -> Unit
            else -> putString(key, value.toString())
        }
    }
}

/** The string at [key]; null when the key is absent or JSON null. */
internal fun JSONObject.optStringOrNull(key: String): String? = if (isNull(key)) null else getString(key)

/**
 * Null for an absent key or a JSON null value; any other value goes through getBoolean. Used only
 * for the metrics flags.
 */
private fun JSONObject.optBooleanOrNull(key: String): Boolean? = if (isNull(key)) null else getBoolean(key)

/**
 * A null array gives an empty list. An element that is not an object throws, which fails the
 * caller's parse.
 */
private fun JSONArray?.objects(): List<JSONObject> =
    if (this == null) emptyList() else List(length()) { getJSONObject(it) }

/**
 * A null array gives an empty list. An element that is JSON null throws in getString.
 */
private fun JSONArray?.strings(): List<String> =
    if (this == null) emptyList() else List(length()) { getString(it) }
