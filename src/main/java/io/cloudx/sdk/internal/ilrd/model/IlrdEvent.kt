package io.cloudx.sdk.internal.ilrd.model

/**
 * A provider's revenue event with the CloudX session it happened in and, when one was waiting,
 * the latest no-fill auction of its format ([cxAuctionId], [cxAdUnitId]).
 */
internal data class IlrdEvent(
    val accountId: String,
    val sessionId: String,
    val os: String,
    val sdkVersion: String,
    val cxAuctionId: String?,
    val cxAdUnitId: String?,
    val providerEvent: IlrdProviderEvent,
)
