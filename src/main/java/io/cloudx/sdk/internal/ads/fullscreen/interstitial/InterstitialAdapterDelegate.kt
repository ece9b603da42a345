/*
 * Fixes the full-screen delegate's event type to interstitial adapter events.
 */
package io.cloudx.sdk.internal.ads.fullscreen.interstitial

import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdAdapterDelegate

internal interface InterstitialAdapterDelegate : FullscreenAdAdapterDelegate<InterstitialAdapterDelegateEvent>
