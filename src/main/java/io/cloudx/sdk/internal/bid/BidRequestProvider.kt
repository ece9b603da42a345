package io.cloudx.sdk.internal.bid

import android.content.Context
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.adapter.CloudXAdapterBidRequestExtrasProvider
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.advertisingid.AdvertisingIdProvider
import io.cloudx.sdk.internal.appinfo.AppInfoProvider
import io.cloudx.sdk.internal.deviceinfo.AndroidIdProvider
import io.cloudx.sdk.internal.deviceinfo.DeviceInfoProvider
import io.cloudx.sdk.internal.geo.GeoInfo
import io.cloudx.sdk.internal.httpclient.UserAgentProvider
import io.cloudx.sdk.internal.privacy.GppTarget
import io.cloudx.sdk.internal.privacy.LocationSharingState
import io.cloudx.sdk.internal.privacy.ManualPrivacyState
import io.cloudx.sdk.internal.privacy.PrivacyService
import io.cloudx.sdk.internal.privacy.resolveIabGdprConsent
import io.cloudx.sdk.internal.privacy.resolveIabUsPrivacyDoNotSell
import io.cloudx.sdk.internal.size
import io.cloudx.sdk.internal.state.SdkKeyValueState
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.toTelemetryError
import io.cloudx.sdk.internal.toBidRequestString
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker
import io.cloudx.sdk.internal.tracker.metrics.MetricsData
import io.cloudx.sdk.internal.tracker.metrics.MetricsTracker
import io.cloudx.sdk.internal.tracker.metrics.MetricsType
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.toCloudXError
import java.util.concurrent.CancellationException
import kotlin.time.TimeSource
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds the JSON body of a bid request (POSTed by [BidApi]). The bid request wire format,
 * OpenRTB-like (`?` marks keys left out when there is no value):
 * ```
 * {
 *   "id": auction id, "tmax": bid timeout in ms, "test": test mode (0 or 1, from the config / CXDebugConfig),
 *   "imp": [{"id": "1", "tagid": ad unit id, "instl": 1 for interstitial/rewarded else 0, "rwdd"?: 1 (rewarded),
 *            "banner": {"w", "h"} (ad size; the screen for fullscreen formats), "secure": 1,
 *            "ext": {"cloudx": {"format": "banner" | "mrec" | "interstitial" | "rewarded"},
 *                    "bidders"?: {network wire name: {adapter bid-request extras, e.g. "bid_token"}}}}],
 *   "app": {"id": config appId, "bundle", "ver", "publisher": {"id": account id}, "ext": {"data": app key-values}},
 *   "device": {"ua", "make", "model", "os", "osv", "devicetype": 4 phone / 5 tablet, "w", "h", "pxratio",
 *              "language", "ifa", "lmt", "dnt": 0/1,
 *              "geo": {"country"?, "lat"?, "lon"?, "type"?: 2}, "ext"?: {"ifv"}},
 *   "user": {"consent"?: TCF string, "ext": {"hashed_user_id"?, "data": user key-values}},
 *   "regs": {"gdpr": 0/1 (EU user by geo), "us_privacy"?, "gpp"?, "gpp_sid"?: [int],
 *            "ext": {"has_user_consent"?: bool, "do_not_sell"?: bool}},
 *   "ext": {"cloudx": {"session_id", "account_id", "sdk_version", "plugin_version"?,
 *                      "session": {"imps_all", "imps_banner", "imps_mrec", "imps_interstitial",
 *                                  "imps_rewarded", "duration"}}}
 * }
 * ```
 * When [PrivacyService.shouldClearPersonalData] is true, the advertising id becomes the anonymous
 * id and the vendor id, hashed user id, user key-values and precise location are left out.
 * Latitude and longitude are sent only while [LocationSharingState.isEnabled].
 */
internal class BidRequestProvider(
    private val context: Context,
    private val sessionMetricsTracker: SessionMetricsTracker,
    private val bidAdSourcesConfig: Map<AdNetwork, CloudXAdapterBidRequestExtrasProvider>,
    private val geoData: GeoInfo,
    private val privacyService: PrivacyService,
    private val sessionId: String,
    private val metricsTracker: MetricsTracker,
    private val telemetryMetricsTracker: MetricsTelemetryTracker,
    private val pluginVersion: String?,
    private val testMode: Int,
) {
    private val logger = CXLogger.forComponent("BidRequestProvider")

    /**
     * What the bid request of one ad unit is built from.
     *
     * @property appKey the app key (sent by [BidApi] as the bearer token, not in the body)
     * @property appId the config's app id
     * @property timeoutMillis the ad unit's bid response timeout, sent as `tmax`
     */
    data class Params(
        val adUnitId: String,
        val adType: AdType,
        val accountId: String,
        val appKey: String,
        val appId: String,
        val timeoutMillis: Int,
    )

    /**
     * Builds the bid request of auction [auctionId]. Adapter bid tokens are collected afresh, all
     * at once; an adapter whose collection fails is left out of `imp.ext.bidders`.
     */
    suspend operator fun invoke(params: Params, auctionId: String): JSONObject {
        val bidderExtras = collectBidderExtras()
        val clearPersonalData = privacyService.shouldClearPersonalData()
        val appInfo = AppInfoProvider.instance(context).getAppInfo()
        val deviceInfo = DeviceInfoProvider.instance(context).getDeviceInfo()
        val advertisingId = AdvertisingIdProvider.instance(context).getAdvertisingId()
        val limitTracking = advertisingId.isLimitAdTrackingEnabled

        val imp = JSONObject().apply {
            put("id", "1")
            put("tagid", params.adUnitId)
            put("secure", 1)
            val fullscreen = params.adType == AdType.Interstitial || params.adType == AdType.Rewarded
            put("instl", if (fullscreen) 1 else 0)
            if (params.adType == AdType.Rewarded) put("rwdd", 1)
            put("banner", JSONObject().apply {
                if (params.adType is AdType.Banner) {
                    put("w", params.adType.size().w)
                    put("h", params.adType.size().h)
                } else {
                    put("w", deviceInfo.screenWidthPx)
                    put("h", deviceInfo.screenHeightPx)
                }
            })
            put("ext", JSONObject().apply {
                put("cloudx", JSONObject().put("format", params.adType.name))
                if (bidderExtras.isNotEmpty()) {
                    put("bidders", JSONObject().apply {
                        bidderExtras.forEach { (network, extras) ->
                            put(network.toBidRequestString(), JSONObject(extras))
                        }
                    })
                }
            })
        }

        val app = JSONObject().apply {
            put("id", params.appId)
            put("bundle", appInfo.packageName)
            put("ver", appInfo.appVersion)
            put("publisher", JSONObject().put("id", params.accountId))
            put("ext", JSONObject().put("data", JSONObject(SdkKeyValueState.appKeyValues.toMap())))
        }

        val device = JSONObject().apply {
            put("ua", UserAgentProvider.instance(context).userAgent)
            put("make", deviceInfo.manufacturer)
            put("model", deviceInfo.model)
            put("os", deviceInfo.os)
            put("osv", deviceInfo.osVersion)
            put("devicetype", if (deviceInfo.isTablet) DEVICE_TYPE_TABLET else DEVICE_TYPE_PHONE)
            put("w", deviceInfo.screenWidthPx)
            put("h", deviceInfo.screenHeightPx)
            put("pxratio", deviceInfo.pixelRatio.toDouble())
            put("language", deviceInfo.language)
            put(
                "ifa",
                if (clearPersonalData) AdvertisingIdProvider.ANONYMOUS_ADVERTISING_ID else advertisingId.advertisingId
            )
            put("lmt", if (limitTracking) 1 else 0)
            put("dnt", if (limitTracking) 1 else 0)
            put("geo", JSONObject().apply {
                geoData.getCountry()?.let { put("country", it) }
                if (LocationSharingState.isEnabled && !clearPersonalData) {
                    val lat = geoData.getLat()
                    val lon = geoData.getLon()
                    if (lat != null && lon != null) {
                        put("lat", lat.toDouble())
                        put("lon", lon.toDouble())
                        put("type", GEO_TYPE_IP)
                    }
                }
            })
            if (!clearPersonalData && !limitTracking) {
                AndroidIdProvider.instance(context).getAndroidId()?.let { put("ext", JSONObject().put("ifv", it)) }
            }
        }

        val user = JSONObject().apply {
            privacyService.tcString()?.takeIf { it.isNotBlank() }?.let { put("consent", it) }
            put("ext", JSONObject().apply {
                if (!clearPersonalData) {
                    SdkKeyValueState.hashedUserId?.let { put("hashed_user_id", it) }
                    put("data", JSONObject(SdkKeyValueState.userKeyValues.toMap()))
                } else {
                    put("data", JSONObject())
                }
            })
        }

        val regs = JSONObject().apply {
            put("gdpr", if (privacyService.resolveGdprApplies()) 1 else 0)
            privacyService.resolveUsPrivacyString()?.let { put("us_privacy", it) }
            privacyService.resolveGppString()?.let { put("gpp", it) }
            privacyService.resolveGppSid()?.let { put("gpp_sid", JSONArray(it)) }
            put("ext", JSONObject().apply {
                resolveHasUserConsent()?.let { put("has_user_consent", it) }
                resolveDoNotSell()?.let { put("do_not_sell", it) }
            })
        }

        val session = sessionMetricsTracker.getMetrics()
        val ext = JSONObject().put("cloudx", JSONObject().apply {
            put("session_id", sessionId)
            put("account_id", params.accountId)
            put("sdk_version", "3.0.0")
            pluginVersion?.let { put("plugin_version", it) }
            put("session", JSONObject().apply {
                put("imps_all", session.sessionImpsAll)
                put("imps_banner", session.sessionImpsBanner)
                put("imps_mrec", session.sessionImpsMrec)
                put("imps_interstitial", session.sessionImpsInterstitial)
                put("imps_rewarded", session.sessionImpsRewarded)
                put("duration", session.sessionDuration.toDouble())
            })
        })

        return JSONObject().apply {
            put("id", auctionId)
            put("tmax", params.timeoutMillis)
            put("test", if (testMode != 0) 1 else 0)
            put("imp", JSONArray().put(imp))
            put("app", app)
            put("device", device)
            put("user", user)
            put("regs", regs)
            put("ext", ext)
        }
    }

    /** IAB GDPR consent, then the publisher's value. */
    private fun resolveHasUserConsent(): Boolean? =
        resolveIabGdprConsent(privacyService, privacyService.gppProvider) ?: ManualPrivacyState.hasUserConsent

    /** GPP US-CA, then US-National section, then the US Privacy string, then the publisher's value. */
    private fun resolveDoNotSell(): Boolean? {
        val gppConsent = privacyService.decodeGpp(GppTarget.US_CA)
            ?: privacyService.decodeGpp(GppTarget.US_NATIONAL)
        if (gppConsent != null) return gppConsent.requiresPiiRemoval()
        return resolveIabUsPrivacyDoNotSell(privacyService) ?: ManualPrivacyState.isDoNotSell
    }

    /**
     * Asks every adapter's extras provider at once and reports each collection's duration.
     */
    private suspend fun collectBidderExtras(): Map<AdNetwork, Map<String, String>> = coroutineScope {
        bidAdSourcesConfig.map { (network, provider) ->
            async {
                val start = TimeSource.Monotonic.markNow()
                val result = try {
                    provider.provideExtras(context)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    CXResult.Failure(e.toCloudXError())
                }
                val durationMs = start.elapsedNow().inWholeMilliseconds
                trackBidToken(network, durationMs, (result as? CXResult.Failure)?.error)
                when (result) {
                    is CXResult.Success -> network to result.value
                    is CXResult.Failure -> {
                        logger.w("No bid request extras from ${network.networkName}: ${result.error}")
                        null
                    }
                }
            }
        }.awaitAll().filterNotNull().toMap()
    }

    private fun trackBidToken(network: AdNetwork, durationMs: Long, error: CloudXError?) {
        val data = MetricsData().durationMs(durationMs).adNetwork(network)
        error?.let { data.error(it) }
        metricsTracker.trackNetworkCall(MetricsType.Network.BidToken, data)
        telemetryMetricsTracker.track(
            TelemetryMetric.BidTokenCollection(
                adNetwork = network.networkName,
                duration = durationMs,
                error = error?.toTelemetryError(),
            )
        )
    }

    private companion object {
        const val DEVICE_TYPE_PHONE = 4
        const val DEVICE_TYPE_TABLET = 5
        /** OpenRTB location type: derived from the IP address. */
        const val GEO_TYPE_IP = 2
    }
}
