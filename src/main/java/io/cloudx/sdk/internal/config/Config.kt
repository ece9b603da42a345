/*
 * Holds the SDK's parsed configuration as immutable values: service endpoint URLs, per-network
 * bidder init data, ad units by string id, trackers, geo header mappings and metrics settings. The
 * top-level Config keeps the source JSONObject next to the typed fields, so values without a field
 * of their own can still be read. Ad units form a closed sealed hierarchy with shared timeout and
 * retry limits, and each format adds only its own field. Reading code picks the format with type
 * checks, not with a tag field.
 */
package io.cloudx.sdk.internal.config

import android.os.Bundle
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.remotelog.RemoteLogConfig
import io.cloudx.sdk.internal.telemetry.TelemetryMetricsConfig
import org.json.JSONObject

/**
 * Every endpoint URL from sdkInitEndpointUrl on defaults to null, so callers must handle an absent
 * URL. ilrdEndpointUrl is nullable but has no default, so it must be passed explicitly. As a data
 * class, equals and copy cover every field, rawJson included.
 */
internal data class Config(
    val accountId: String,
    val organizationId: String,
    val sessionId: String,
    val appId: String,
    val accountName: String,
    val auctionEndpointUrl: String,
    val trackingEndpointUrl: String,
    val winLossEndpointUrl: String,
    val geoEndpointUrl: String,
    val ilrdEndpointUrl: String?,
    val sdkInitEndpointUrl: String? = null,
    val sdkBidReqEndpointUrl: String? = null,
    val sdkLoadSuccessEndpointUrl: String? = null,
    val sdkLossEndpointUrl: String? = null,
    val sdkImpressionEndpointUrl: String? = null,
    val sdkClickEndpointUrl: String? = null,
    val sdkRewardEndpointUrl: String? = null,
    val sdkErrorEndpointUrl: String? = null,
    val sdkMetricsEndpointUrl: String? = null,
    val sdkCrashEndpointUrl: String? = null,
    val sdkLogEndpointUrl: String? = null,
    val bidders: Map<AdNetwork, Bidder>,
    val adUnits: Map<String, AdUnit>,
    val trackers: List<String>,
    val geoHeaders: List<GeoHeader>,
    val winLossNotificationPayloadConfig: Map<String, String>,
    val metrics: MetricsConfig,
    val deviceConfig: DeviceConfig = DeviceConfig(),
    val locationSharingEnabled: Boolean = true,
    val remoteLogConfig: RemoteLogConfig? = null,
    val telemetryMetricsConfig: TelemetryMetricsConfig = TelemetryMetricsConfig(),
    val rawJson: JSONObject,
) {
    /**
     * All the ad-units with some [bidResponseTimeoutMillis].
     * @property bidResponseTimeoutMillis Max time to wait for a bid.
     * @property adapterLoadTimeoutMillis Max time to wait for a bid-adapter's ad to be loaded.
     */
    internal sealed class AdUnit private constructor(
        val id: String,
        val bidResponseTimeoutMillis: Int,
        val adapterLoadTimeoutMillis: Int,
        val bidRequestMaxRetries: Int
    ) {

        /**
         * Adds no fields, so it carries only the shared AdUnit limits; its type alone marks the
         * interstitial format.
         */
        internal class Interstitial(
            id: String,
            bidResponseTimeoutMillis: Int,
            adapterLoadTimeoutMillis: Int,
            bidRequestMaxRetries: Int,
        ) : AdUnit(
            id = id,
            bidResponseTimeoutMillis = bidResponseTimeoutMillis,
            adapterLoadTimeoutMillis = adapterLoadTimeoutMillis,
            bidRequestMaxRetries = bidRequestMaxRetries
        )

        /**
         * The only ad unit format that carries a CloudXReward, next to the shared timeout and
         * retry limits.
         */
        internal class Rewarded(
            id: String,
            bidResponseTimeoutMillis: Int,
            adapterLoadTimeoutMillis: Int,
            bidRequestMaxRetries: Int,
            val reward: CloudXReward
        ) : AdUnit(
            id = id,
            bidResponseTimeoutMillis = bidResponseTimeoutMillis,
            adapterLoadTimeoutMillis = adapterLoadTimeoutMillis,
            bidRequestMaxRetries = bidRequestMaxRetries
        )

        /**
         * The private constructor of a sealed class limits subclasses to the nested Standard and
         * MREC. Both get refreshRateMillis, which Interstitial and Rewarded lack.
         */
        internal sealed class Banner private constructor(
            id: String,
            bidResponseTimeoutMillis: Int,
            adapterLoadTimeoutMillis: Int,
            bidRequestMaxRetries: Int,
            val refreshRateMillis: Int
        ) : AdUnit(
            id = id,
            bidResponseTimeoutMillis = bidResponseTimeoutMillis,
            adapterLoadTimeoutMillis = adapterLoadTimeoutMillis,
            bidRequestMaxRetries = bidRequestMaxRetries
        ) {

            /**
             * Has the same fields as MREC. Code that must tell the two banner sizes apart has to
             * check the subclass type.
             */
            internal class Standard(
                id: String,
                bidResponseTimeoutMillis: Int,
                adapterLoadTimeoutMillis: Int,
                bidRequestMaxRetries: Int,
                refreshRateMillis: Int
            ) : Banner(
                id = id,
                bidResponseTimeoutMillis = bidResponseTimeoutMillis,
                adapterLoadTimeoutMillis = adapterLoadTimeoutMillis,
                bidRequestMaxRetries = bidRequestMaxRetries,
                refreshRateMillis = refreshRateMillis
            )

            /**
             * Differs from Standard only by its type; all values are passed straight through to
             * Banner.
             */
            internal class MREC(
                id: String,
                bidResponseTimeoutMillis: Int,
                adapterLoadTimeoutMillis: Int,
                bidRequestMaxRetries: Int,
                refreshRateMillis: Int
            ) : Banner(
                id = id,
                bidResponseTimeoutMillis = bidResponseTimeoutMillis,
                adapterLoadTimeoutMillis = adapterLoadTimeoutMillis,
                bidRequestMaxRetries = bidRequestMaxRetries,
                refreshRateMillis = refreshRateMillis
            )
        }
    }

    /**
     * One Bundle of init data per network, stored in Config.bidders keyed by AdNetwork, so each
     * network has at most one entry. Data class equality compares the Bundle with its own equals.
     */
    internal data class Bidder(
        val initData: Bundle
    )

    /**
     * Simple key-value pair.
     * @property source Source (left side)
     * @property target Target (right side)
     */
    internal data class GeoHeader(
        val source: String,
        val target: String
    )

    /**
     * Defaults of test = 0 and debug = false apply whenever Config is built without a device
     * section.
     */
    data class DeviceConfig(
        val test: Int = 0,
        val debug: Boolean = false
    )

    /**
     * Defaults: a 60-second send interval, a queue of at most 300 entries and a sample rate of
     * 1.0. The nullable switches default to null rather than false, so consuming code can tell an
     * unset flag from one turned off.
     */
    internal data class MetricsConfig(
        val sendIntervalSeconds: Long = 60L,
        val maxQueueSize: Int = 300,
        val sampleRate: Double = 1.0,
        val sdkApiCallsEnabled: Boolean? = null,
        val networkCallsEnabled: Boolean? = null,
        val networkCallsBidReqEnabled: Boolean? = null,
        val networkCallsInitSdkReqEnabled: Boolean? = null,
        val networkCallsGeoReqEnabled: Boolean? = null,
        val networkCallsAdapterInitEnabled: Boolean? = null,
        val networkCallsAdapterLoadEnabled: Boolean? = null,
        val networkCallsAdapterErrorEnabled: Boolean? = null,
        val networkCallsTimeToFirstAdEnabled: Boolean? = null,
        val networkCallsBidTokenEnabled: Boolean? = null
    )
}
