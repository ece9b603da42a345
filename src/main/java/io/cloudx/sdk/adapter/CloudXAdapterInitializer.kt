/*
 * Suspending adapter setup from server extras, with testMode defaulting to false; the outcome
 * returns as CXResult.
 */
package io.cloudx.sdk.adapter

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.internal.util.CXResult

interface CloudXAdapterInitializer {
    suspend fun initialize(context: Context, serverExtras: Bundle, testMode: Boolean = false): CXResult<Unit>
}
