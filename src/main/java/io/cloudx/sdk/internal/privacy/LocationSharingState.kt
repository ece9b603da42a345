package io.cloudx.sdk.internal.privacy

/**
 * In-memory state for publisher location sharing preferences.
 * Defaults to enabled (true).
 */
internal object LocationSharingState {
    /**
     * Held only in memory, so every process starts with sharing enabled.
     */
    const val DEFAULT_LOCATION_SHARING_STATE: Boolean = true

    /** Whether the publisher allows SDK to share geolocation signals with ad sources. */
    @Volatile
    var isEnabled: Boolean = DEFAULT_LOCATION_SHARING_STATE
}
