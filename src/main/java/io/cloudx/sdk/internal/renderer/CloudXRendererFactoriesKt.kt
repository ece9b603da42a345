/*
 * Shared logger for the renderer package, tagged CloudXRenderer.
 */
@file:JvmName("CloudXRendererFactoriesKt")

package io.cloudx.sdk.internal.renderer

import io.cloudx.sdk.internal.CXLogger

internal val logger = CXLogger.forComponent("CloudXRenderer")
