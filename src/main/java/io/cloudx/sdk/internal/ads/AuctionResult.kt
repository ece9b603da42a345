/*
 * Records one auction's ids, its ad type and whether it was filled.
 */
package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.internal.AdType

internal data class AuctionResult(
    val adType: AdType,
    val auctionId: String,
    val adUnitId: String,
    val filled: Boolean
)
