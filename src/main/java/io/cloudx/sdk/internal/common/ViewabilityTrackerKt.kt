/*
 * Lets callers create a tracker from a View without naming the implementation class.
 */
@file:JvmName("ViewabilityTrackerKt")

package io.cloudx.sdk.internal.common

import android.view.View
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

/**
 * Extension function for creating a ViewabilityTracker instance.
 */
internal fun View.createViewabilityTracker(
    scope: CoroutineScope,
    isViewShown: StateFlow<Boolean>,
): ViewabilityTracker {
    // Passes the receiver view first, then the caller's scope and shown-state flow.
    return ViewabilityTrackerImpl(this, scope, isViewShown)
}
