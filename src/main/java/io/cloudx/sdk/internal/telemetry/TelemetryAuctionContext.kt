/*
 * Carries the ids of one auction and serialises them to a JSONObject, always writing both required
 * ids and the optional fields only when set.
 */
package io.cloudx.sdk.internal.telemetry

import org.json.JSONObject

data class TelemetryAuctionContext(
    val auctionId: String,
    val adUnitId: String,
    val adUnitType: String? = null,
    val placement: String? = null,
    val customData: String? = null
) {

    fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("auctionId", auctionId)
        json.put("adUnitId", adUnitId)
        // Null, empty or whitespace-only values are dropped, so a value of " " leaves the key out
        // entirely.
        adUnitType?.takeIf(String::isNotBlank)?.let {
            json.put("adUnitType", it)
        }
        placement?.takeIf(String::isNotBlank)?.let {
            json.put("placement", it)
        }
        customData?.takeIf(String::isNotBlank)?.let {
            json.put("customData", it)
        }
        return json
    }
}
