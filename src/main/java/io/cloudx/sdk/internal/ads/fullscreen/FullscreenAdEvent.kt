package io.cloudx.sdk.internal.ads.fullscreen

/**
 * The events of a shown full-screen ad that [FullscreenAdManager] turns into listener calls.
 */
internal sealed class FullscreenAdEvent {
    data object Show : FullscreenAdEvent()
    data object Impression : FullscreenAdEvent()
    data object Click : FullscreenAdEvent()
    data object Hide : FullscreenAdEvent()
}
