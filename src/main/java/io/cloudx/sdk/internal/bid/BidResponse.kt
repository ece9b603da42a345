package io.cloudx.sdk.internal.bid

/**
 * Omitted nbr stays null, and omitted seatNonBids default to an empty list.
 */
internal data class BidResponse(
    /**
     * ID of the auction this response belongs to
     */
    val auctionId: String,
    /**
     * Array of seatbid objects
     */
    val seatBids: List<SeatBid>,
    /**
     * Reason of failure, if any
     */
    val nbr: Int? = null,
    /**
     * List of seat non-bid objects
     */
    val seatNonBids: List<SeatNonBid> = emptyList()
)
