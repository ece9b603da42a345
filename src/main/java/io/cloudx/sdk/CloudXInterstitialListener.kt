package io.cloudx.sdk

/**
 * Interstitials report nothing beyond the shared fullscreen callbacks.
 */
interface CloudXInterstitialListener : CloudXFullscreenAdListener
