package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.internal.bid.Bid

/**
 * What an adapter delegate is built from: one bid of one auction for an ad unit.
 */
internal data class AdapterParams(
    val auctionId: String,
    val adUnitId: String,
    val bid: Bid,
) {
    /** The bid's price, reported as the ad's revenue. */
    val revenue: Double get() = bid.revenue
}
