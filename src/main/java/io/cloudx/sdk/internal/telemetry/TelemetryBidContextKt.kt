/*
 * Converts an internal Bid into a TelemetryBidContext so the bid's data can be reported as
 * telemetry.
 */
@file:JvmName("TelemetryBidContextKt")

package io.cloudx.sdk.internal.telemetry

import io.cloudx.sdk.internal.bid.Bid

/**
 * Bidder comes from the ad network's name and priceCpm from revenue.
 */
internal fun Bid.toTelemetryBidContext(): TelemetryBidContext =
    TelemetryBidContext(
        bidId = id,
        bidder = adNetwork.networkName,
        priceCpm = revenue,
        bidRank = rank,
        dealId = dealId,
        creativeId = creativeId,
        networkPlacementId = networkPlacement,
        roundId = roundId,
        lineItemId = lineItemId
    )
