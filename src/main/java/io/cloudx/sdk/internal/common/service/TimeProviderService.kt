package io.cloudx.sdk.internal.common.service

import io.cloudx.sdk.internal.util.utcNowEpochMillis

/**
 * Source of the current time, so expiry checks can be driven by a different clock in tests.
 */
internal open class TimeProviderService {

    /** Milliseconds since the epoch. */
    open fun currentTime(): Long = utcNowEpochMillis()
}
