/*
 * Rewarded adapter delegate: a FullscreenAdAdapterDelegate limited to RewardedAdapterDelegateEvent
 * events.
 */
package io.cloudx.sdk.internal.ads.fullscreen.rewarded

import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdAdapterDelegate

internal interface RewardedAdapterDelegate : FullscreenAdAdapterDelegate<RewardedAdapterDelegateEvent>
