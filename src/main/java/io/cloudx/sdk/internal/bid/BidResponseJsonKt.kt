package io.cloudx.sdk.internal.bid

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.config.jsonToBundle
import io.cloudx.sdk.internal.config.optStringOrNull
import io.cloudx.sdk.internal.renderer.CreativeType
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.toAdNetwork
import io.cloudx.sdk.internal.tracker.EventTracker
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.toFailure
import org.json.JSONObject

private val logger = CXLogger.forComponent("BidResponseParser")

/**
 * Parses an auction answer (HTTP 200). The bid response wire format, OpenRTB-like:
 * ```
 * {
 *   "id": auction id,
 *   "seatbid"?: [{"seat": network wire name ("meta", "cloudx", ...),
 *                 "bid": [{"id": string, "impid"?: string, "price": double (revenue), "adm": string,
 *                          "dealid"?, "crid"?: string,
 *                          "ext"?: {"cloudx"?: {"rank"?: int, "adapter_extras"?: {key: string | [string]},
 *                                               "creative_type"?: "html" | "mraid" | "vast",
 *                                               "round_id"?, "line_item_id"?: string}}}]}],
 *   "nbr"?: int (no-bid reason),
 *   "ext"?: {"seatnonbid"?: [{"seat": string, "nonbid": [{"impid"?: string, "statuscode": int}]}]}
 * }
 * ```
 * A bid without `ext.cloudx.rank` ranks by its position in the response (1 for the first bid).
 * A CloudX bid needs a known `creative_type` (the SDK renders it itself); one without is dropped
 * and reported as an error. No `seatbid` is a valid no-bid answer with empty [BidResponse.seatBids].
 * Malformed JSON or a missing required key gives [CloudXErrorCode.NETWORK_INVALID_RESPONSE].
 */
internal fun jsonToBidResponse(
    json: String,
    eventTracker: EventTracker,
    eventTelemetryTracker: EventTelemetryTracker,
): CXResult<BidResponse> = parseBidResponse(json) { message, details ->
    eventTracker.trackError(message, details)
    eventTelemetryTracker.trackError(message, details)
}

/**
 * [jsonToBidResponse] with its error reports (a dropped bid, a parse failure) going to
 * [reportError] as message and details.
 */
internal fun parseBidResponse(
    json: String,
    reportError: (message: String, details: String) -> Unit,
): CXResult<BidResponse> = try {
    val root = JSONObject(json)
    val auctionId = root.getString("id")
    var position = 0
    val seatBidsJson = root.optJSONArray("seatbid")
    val seatBids = List(seatBidsJson?.length() ?: 0) { seatIndex ->
        val seatJson = seatBidsJson!!.getJSONObject(seatIndex)
        val seat = seatJson.getString("seat")
        val network = seat.toAdNetwork()
        val bidsJson = seatJson.optJSONArray("bid")
        val bids = List(bidsJson?.length() ?: 0) { bidsJson!!.getJSONObject(it) }.mapNotNull { bidJson ->
            position++
            parseBid(bidJson, network, position).also { bid ->
                if (bid == null) {
                    val message = "Dropped CloudX bid ${bidJson.optString("id")} without a known creative_type"
                    logger.w(message)
                    reportError(message, auctionId)
                }
            }
        }
        SeatBid(seat = seat, bids = bids)
    }
    val seatNonBidsJson = root.optJSONObject("ext")?.optJSONArray("seatnonbid")
    val seatNonBids = List(seatNonBidsJson?.length() ?: 0) { index ->
        val seatJson = seatNonBidsJson!!.getJSONObject(index)
        val nonBidsJson = seatJson.optJSONArray("nonbid")
        SeatNonBid(
            seat = seatJson.getString("seat"),
            nonBids = List(nonBidsJson?.length() ?: 0) {
                val nonBid = nonBidsJson!!.getJSONObject(it)
                NonBid(
                    impId = if (nonBid.isNull("impid")) null else nonBid.getString("impid"),
                    statusCode = nonBid.getInt("statuscode"),
                )
            }
        )
    }
    BidResponse(
        auctionId = auctionId,
        seatBids = seatBids,
        nbr = if (root.isNull("nbr")) null else root.getInt("nbr"),
        seatNonBids = seatNonBids,
    ).toSuccess()
} catch (e: Exception) {
    logger.e("Bid response parse failed", e)
    reportError("Bid response parse failed", e.message.orEmpty())
    CloudXErrorCode.NETWORK_INVALID_RESPONSE.toFailure("Malformed bid response: ${e.message}", e)
}

/**
 * Null for a CloudX bid without a known creative type.
 */
private fun parseBid(json: JSONObject, network: AdNetwork, position: Int): Bid? {
    val ext = json.optJSONObject("ext")?.optJSONObject("cloudx") ?: JSONObject()
    val creativeType = ext.optStringOrNull("creative_type")?.let { CreativeType.from(it) }
    if (network == AdNetwork.CloudX && creativeType == null) return null
    return Bid(
        id = json.getString("id"),
        adm = json.getString("adm"),
        revenue = json.getDouble("price"),
        adNetwork = network,
        rank = if (ext.isNull("rank")) position else ext.getInt("rank"),
        adapterExtras = jsonToBundle(ext.optJSONObject("adapter_extras") ?: JSONObject()),
        rawJson = json,
        creativeType = creativeType,
        dealId = json.optStringOrNull("dealid"),
        creativeId = json.optStringOrNull("crid"),
        roundId = ext.optStringOrNull("round_id"),
        lineItemId = ext.optStringOrNull("line_item_id"),
    )
}
