package io.cloudx.sdk.internal.common

import io.cloudx.sdk.CloudXDestroyable
import kotlinx.coroutines.flow.StateFlow

/**
 * Internal interface for tracking view visibility and state.
 */
internal interface ViewabilityTracker : CloudXDestroyable {
    /**
     * Being a StateFlow, this always holds a current value that new collectors receive
     * immediately.
     */
    val isViewable: StateFlow<Boolean>
}
