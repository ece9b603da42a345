package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXError
import kotlinx.coroutines.flow.StateFlow

/**
 * The latest error an adapter reported, or null while it has reported none.
 */
internal interface LastErrorEvent {
    val lastErrorEvent: StateFlow<CloudXError?>
}
