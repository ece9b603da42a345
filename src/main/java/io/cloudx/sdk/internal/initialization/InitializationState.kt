package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.CXSdkContext

/**
 * Where SDK initialization stands. Only [Initialized] carries the session's [CXSdkContext]; a
 * failed attempt goes back to [Uninitialized], so initialization can be tried again.
 */
internal sealed class InitializationState {
    data object Uninitialized : InitializationState()
    data object Initializing : InitializationState()
    data class Initialized(val sdkContext: CXSdkContext) : InitializationState()
}
