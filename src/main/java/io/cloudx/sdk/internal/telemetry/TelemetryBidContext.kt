/*
 * Carries the details of one bid and serialises them to a JSONObject: bid id, bidder and CPM price
 * are always written, every other field only when present.
 */
package io.cloudx.sdk.internal.telemetry

import org.json.JSONObject

data class TelemetryBidContext(
    val bidId: String,
    val bidder: String,
    val priceCpm: Double,
    val bidRank: Int? = null,
    val dealId: String? = null,
    val creativeId: String? = null,
    val networkPlacementId: String? = null,
    val roundId: String? = null,
    val lineItemId: String? = null
) {

    fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("bidId", bidId)
        json.put("bidder", bidder)
        // The JSON key is spelled priceCPM, unlike the property name.
        json.put("priceCPM", priceCpm)
        // Only null skips the rank, so a rank of 0 is still written.
        bidRank?.let {
            json.put("bidRank", it)
        }
        // From here on, string fields are skipped when they are null or blank.
        dealId?.takeIf(String::isNotBlank)?.let {
            json.put("dealId", it)
        }
        creativeId?.takeIf(String::isNotBlank)?.let {
            json.put("creativeId", it)
        }
        networkPlacementId?.takeIf(String::isNotBlank)?.let {
            json.put("networkPlacementId", it)
        }
        roundId?.takeIf(String::isNotBlank)?.let {
            json.put("roundId", it)
        }
        lineItemId?.takeIf(String::isNotBlank)?.let {
            json.put("lineItemId", it)
        }
        return json
    }
}
