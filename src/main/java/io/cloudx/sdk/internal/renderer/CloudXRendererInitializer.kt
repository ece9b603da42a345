package io.cloudx.sdk.internal.renderer

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.adapter.CloudXAdapterInitializer
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toSuccess

/**
 * Initializer for the built-in CloudX renderer.
 * It needs no setup, so it only logs and reports success.
 */
object CloudXRendererInitializer : CloudXAdapterInitializer {

    /**
     * Needs no setup. It always succeeds regardless of context, serverExtras or testMode.
     */
    override suspend fun initialize(
        context: Context,
        serverExtras: Bundle,
        testMode: Boolean,
    ): CXResult<Unit> {
        // This tag differs from the package logger's "CloudXRenderer".
        CXLogger.i("CloudX-DSP Initializer", "initialized")
        return Unit.toSuccess()
    }
}
