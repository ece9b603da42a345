package io.cloudx.sdk.internal.tracker.winloss

/**
 * Why a bid did not win or was not shown, with its OpenRTB loss reason [code].
 */
enum class LossReason(val code: Int) {
    /** The bid's ad could not be loaded or shown (adapter error or timeout). */
    TechnicalError(1),
    /** A higher ranked bid of the same auction was shown. */
    LostToHigherBid(102),
}
