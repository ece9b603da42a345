package io.cloudx.sdk.internal.ads.fullscreen.interstitial

import io.cloudx.sdk.CloudXError

/**
 * Events an adapter delegate reports for an interstitial ad. Only Error carries data; the rest are
 * singletons.
 */
sealed class InterstitialAdapterDelegateEvent {
    object Load : InterstitialAdapterDelegateEvent()
    object Show : InterstitialAdapterDelegateEvent()
    data class Error(val error: CloudXError) : InterstitialAdapterDelegateEvent()
    object Click : InterstitialAdapterDelegateEvent()
    object Hide : InterstitialAdapterDelegateEvent()
    object Impression : InterstitialAdapterDelegateEvent()
}
