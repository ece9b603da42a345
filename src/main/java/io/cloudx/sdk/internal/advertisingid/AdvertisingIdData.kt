package io.cloudx.sdk.internal.advertisingid

/**
 * The advertising id to send ([AdvertisingIdProvider.ANONYMOUS_ADVERTISING_ID] when tracking is
 * limited or the id is unavailable) and whether the user limited ad tracking.
 */
internal data class AdvertisingIdData(
    val advertisingId: String,
    val isLimitAdTrackingEnabled: Boolean,
)
