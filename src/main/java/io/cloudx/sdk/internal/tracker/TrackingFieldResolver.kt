package io.cloudx.sdk.internal.tracker

import io.cloudx.sdk.internal.bid.Bid
import io.cloudx.sdk.internal.privacy.PrivacyService
import io.cloudx.sdk.internal.util.utcNowEpochMillis
import org.json.JSONArray
import org.json.JSONObject

/**
 * Resolves tracking field paths to values for an event, from the SDK's session, the config and
 * the auction the event belongs to.
 *
 * A path is a dotted name whose first segment picks the source:
 * - `sdk.*`: the SDK values sessionId, sdkVersion, pluginVersion, deviceType, deviceTypeRaw, ifa,
 *   hashedGeoIp, appBundle, auctionId and timestamp, and the per-auction params set with
 *   [setSdkParam], such as `sdk.placement`;
 * - `config.*`: a value of the raw config response;
 * - `bidResponse.*`: a value of the auction's bid response (stored with [setResponseData]);
 * - `bid.*`: a value of the bid the event is about.
 * Later segments name object keys or array indexes, e.g. `bidResponse.seatbid.0.seat`.
 *
 * The tracking payload of an event is the value of each of [trackerFields] (the config's `trackers`)
 * in order, joined by `;`, a missing value giving an empty string.
 *
 * When privacy rules require it ([PrivacyService.shouldClearPersonalData]), `sdk.ifa` and
 * `sdk.hashedGeoIp` resolve to empty.
 */
internal class TrackingFieldResolver(
    private val sessionId: String,
    private val sdkVersion: String,
    private val pluginVersion: String?,
    private val deviceTypeValue: String,
    private val deviceTypeRaw: Int,
    private val ifaValue: String,
    private val appPackageProvider: () -> String,
    private val trackerFields: List<String>,
    private val rawJson: JSONObject,
    private val hashedGeoIp: String?,
    private val privacyService: PrivacyService,
) {
    /** Per-auction data; only the latest [MAX_AUCTIONS] auctions are kept. */
    private class AuctionData {
        var response: JSONObject? = null
        val sdkParams = mutableMapOf<String, String>()
    }

    private val auctions = object : LinkedHashMap<String, AuctionData>() {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, AuctionData>?): Boolean =
            size > MAX_AUCTIONS
    }

    /** Stores the bid response of [auctionId] for `bidResponse.*` paths. */
    @Synchronized
    fun setResponseData(auctionId: String, json: JSONObject) {
        auctions.getOrPut(auctionId) { AuctionData() }.response = json
    }

    /** Sets an `sdk.*` value, such as `sdk.placement`, for the events of [auctionId]. */
    @Synchronized
    fun setSdkParam(auctionId: String, key: String, value: String) {
        auctions.getOrPut(auctionId) { AuctionData() }.sdkParams[key] = value
    }

    /**
     * The value of [path] for an event of [auctionId] about [bid]; [extras] (full paths) come first.
     * Null when the path names nothing.
     */
    @Synchronized
    fun resolveField(
        auctionId: String?,
        bid: Bid?,
        path: String,
        extras: Map<String, Any?> = emptyMap(),
    ): Any? {
        if (extras.containsKey(path)) return extras[path]
        val auction = auctionId?.let { auctions[it] }
        val source = path.substringBefore('.')
        val rest = path.substringAfter('.', "")
        return when (source) {
            "sdk" -> auction?.sdkParams?.get(path) ?: sdkField(rest, auctionId)
            "config" -> valueAt(rawJson, rest)
            "bidResponse" -> auction?.response?.let { valueAt(it, rest) }
            "bid" -> bid?.let { valueAt(it.rawJson, rest) }
            else -> null
        }
    }

    /** The tracking payload: each tracker field's value, in order, joined by `;`. */
    fun buildPayload(auctionId: String?, bid: Bid?, extras: Map<String, Any?> = emptyMap()): String =
        trackerFields.joinToString(";") { path ->
            resolveField(auctionId, bid, path, extras)?.toString().orEmpty()
        }

    private fun sdkField(name: String, auctionId: String?): Any? = when (name) {
        "sessionId" -> sessionId
        "sdkVersion" -> sdkVersion
        "pluginVersion" -> pluginVersion
        "deviceType" -> deviceTypeValue
        "deviceTypeRaw" -> deviceTypeRaw
        "ifa" -> if (privacyService.shouldClearPersonalData()) "" else ifaValue
        "hashedGeoIp" -> if (privacyService.shouldClearPersonalData()) "" else hashedGeoIp
        "appBundle" -> appPackageProvider()
        "auctionId" -> auctionId
        "timestamp" -> utcNowEpochMillis()
        else -> null
    }

    /** Follows a dotted path of keys and array indexes; an empty path is the root itself. */
    private fun valueAt(root: Any, path: String): Any? {
        if (path.isEmpty()) return root
        var current: Any? = root
        for (segment in path.split('.')) {
            current = when (current) {
                is JSONObject -> current.opt(segment)
                is JSONArray -> segment.toIntOrNull()?.let { current.opt(it) }
                else -> null
            }
            if (current == null || current == JSONObject.NULL) return null
        }
        return current
    }

    private companion object {
        const val MAX_AUCTIONS = 100
    }
}
