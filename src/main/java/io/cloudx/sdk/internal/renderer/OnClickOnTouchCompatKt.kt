/*
 * Builds a touch listener that calls onClick after each touch goes down and then up.
 */
@file:JvmName("OnClickOnTouchCompatKt")

package io.cloudx.sdk.internal.renderer

import android.view.View

internal fun createOnClickOnTouchCompatListener(onClick: () -> Unit): View.OnTouchListener =
    OnClickOnTouchCompat(onClick)
