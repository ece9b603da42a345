package io.cloudx.adapter.vungle

/**
 * Vungle SDK and adapter version information.
 */
internal const val AdapterVersion = "3.0.0"
/**
 * Constants only; neither value is read from the linked SDK at runtime.
 */
internal const val VungleSdkVersion = "7.7.1"
