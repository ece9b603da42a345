package io.cloudx.sdk.internal.bid

/**
 * The bids of one seat (network) in a [BidResponse].
 *
 * @property seat the network's wire name, as sent in `seatbid[].seat`
 */
internal data class SeatBid(
    val seat: String,
    val bids: List<Bid>,
)

/**
 * A seat (network) that was asked but did not bid, from `ext.seatnonbid`.
 */
internal data class SeatNonBid(
    val seat: String,
    val nonBids: List<NonBid>,
)

/**
 * @property statusCode the non-bid reason code the server gave
 */
internal data class NonBid(
    val impId: String?,
    val statusCode: Int,
)
