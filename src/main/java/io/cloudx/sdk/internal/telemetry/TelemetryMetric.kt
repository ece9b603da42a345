/*
 * Defines the closed set of telemetry events the SDK can record. Each event pairs a fixed event
 * name with a JSON payload built by toJson and a millisecond timestamp. Names starting
 * network_call_ cover network requests and adapter work, while names starting method_ cover public
 * API calls. Several payloads reuse nested context objects (TelemetryHttp, TelemetryError, the
 * auction and bid contexts) by calling their own toJson; the rest hold only a duration or nothing
 * at all. Because the class is sealed, a when over TelemetryMetric can be checked for
 * exhaustiveness against the cases listed here.
 */
package io.cloudx.sdk.internal.telemetry

import org.json.JSONObject

internal sealed class TelemetryMetric(val name: String) {
    /**
     * Returns only the payload: neither name nor timestamp is written into it, so whoever sends a
     * metric has to attach those alongside.
     */
    abstract fun toJson(): JSONObject

    /**
     * Set once, when the instance is built. Because it and name sit outside the data-class
     * constructors, the generated equals and hashCode ignore them, and copy stamps a fresh time.
     * Each data object below is built only once, so it reads the time afresh at each use.
     */
    open val timestamp: Long = System.currentTimeMillis()

    /**
     * The payload is exactly what TelemetryHttp.toJson gives, so this, SdkInitRequest and
     * BidRequest differ only by name.
     */
    data class GeoRequest(val http: TelemetryHttp) : TelemetryMetric("network_call_geo_req") {
        override fun toJson() = http.toJson()
    }

    data class SdkInitRequest(val http: TelemetryHttp) : TelemetryMetric("network_call_sdk_init_req") {
        override fun toJson() = http.toJson()
    }

    data class AdapterInit(
        val adNetwork: String,
        val duration: Long,
        val error: TelemetryError? = null
    ) : TelemetryMetric("network_call_adapter_init") {
        override fun toJson() = JSONObject().apply {
            put("adNetwork", adNetwork)
            put("duration", duration)
            // A null error leaves the key out rather than writing JSON null; AdapterInit("x", 40)
            // yields {"adNetwork":"x","duration":40} with no error key.
            error?.let { put("error", it.toJson()) }
        }
    }

    data class BidTokenCollection(
        val adNetwork: String,
        val duration: Long,
        val error: TelemetryError? = null,
    ) : TelemetryMetric("network_call_bid_token") {
        override fun toJson() = JSONObject().apply {
            put("adNetwork", adNetwork)
            put("duration", duration)
            error?.let { put("error", it.toJson()) }
        }
    }

    data class BidRequest(val http: TelemetryHttp) : TelemetryMetric("network_call_bid_req") {
        override fun toJson() = http.toJson()
    }

    data class AdapterLoad(
        val auction: TelemetryAuctionContext,
        val bid: TelemetryBidContext,
        val duration: Long,
        val error: TelemetryError? = null,
    ) : TelemetryMetric("network_call_adapter_load") {
        /**
         * The auction and bid contexts nest as their own objects under these keys instead of being
         * flattened into the top level.
         */
        override fun toJson() = JSONObject().apply {
            put("auction", auction.toJson())
            put("bid", bid.toJson())
            put("duration", duration)
            error?.let { put("error", it.toJson()) }
        }
    }

    data class TimeToFirstAd(val duration: Long) : TelemetryMetric("network_call_time_to_first_ad") {
        override fun toJson() = JSONObject().apply {
            put("duration", duration)
        }
    }

    data class AdapterError(
        val auction: TelemetryAuctionContext,
        val bid: TelemetryBidContext,
        val error: TelemetryError
    ) : TelemetryMetric("network_call_adapter_error") {
        /**
         * Unlike AdapterLoad, error is required here and there is no duration, so the error key is
         * always present.
         */
        override fun toJson() = JSONObject().apply {
            put("auction", auction.toJson())
            put("bid", bid.toJson())
            put("error", error.toJson())
        }
    }

    /**
     * These five objects carry no data: toJson returns a new empty JSONObject on each call, so the
     * event consists of just its name and time.
     */
    data object SetDoNotSell : TelemetryMetric("method_set_do_not_sell") {
        override val timestamp get() = System.currentTimeMillis()
        override fun toJson() = JSONObject()
    }

    data object SetHasUserConsent : TelemetryMetric("method_set_has_user_consent") {
        override val timestamp get() = System.currentTimeMillis()
        override fun toJson() = JSONObject()
    }

    data object SetHashedUserId : TelemetryMetric("method_set_hashed_user_id") {
        override val timestamp get() = System.currentTimeMillis()
        override fun toJson() = JSONObject()
    }

    data object SetAppKeyValues : TelemetryMetric("method_set_app_key_values") {
        override val timestamp get() = System.currentTimeMillis()
        override fun toJson() = JSONObject()
    }

    data object SetUserKeyValues : TelemetryMetric("method_set_user_key_values") {
        override val timestamp get() = System.currentTimeMillis()
        override fun toJson() = JSONObject()
    }

    /**
     * Like TimeToFirstAd, this and the classes below emit only a duration key; for example,
     * SdkInit(250) gives {"duration":250}.
     */
    data class SdkInit(val duration: Long) : TelemetryMetric("method_sdk_init") {
        override fun toJson() = JSONObject().apply {
            put("duration", duration)
        }
    }

    data class CreateBanner(val duration: Long) : TelemetryMetric("method_create_banner") {
        override fun toJson() = JSONObject().apply {
            put("duration", duration)
        }
    }

    data class CreateMrec(val duration: Long) : TelemetryMetric("method_create_mrec") {
        override fun toJson() = JSONObject().apply {
            put("duration", duration)
        }
    }

    data class CreateInterstitial(val duration: Long) : TelemetryMetric("method_create_interstitial") {
        override fun toJson() = JSONObject().apply {
            put("duration", duration)
        }
    }

    data class CreateRewarded(val duration: Long) : TelemetryMetric("method_create_rewarded") {
        override fun toJson() = JSONObject().apply {
            put("duration", duration)
        }
    }

    /**
     * Same payload shape as CreateBanner; only the name tells a refresh apart from a creation.
     */
    data class BannerRefresh(val duration: Long) : TelemetryMetric("method_banner_refresh") {
        override fun toJson() = JSONObject().apply {
            put("duration", duration)
        }
    }
}
