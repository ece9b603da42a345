/*
 * Lists the events an adapter delegate reports for a rewarded ad: shared lifecycle events plus a
 * reward event. Only Error and Reward carry data; the rest are singleton objects.
 */
package io.cloudx.sdk.internal.ads.fullscreen.rewarded

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXReward

sealed class RewardedAdapterDelegateEvent {
    // Lifecycle events
    object Load : RewardedAdapterDelegateEvent()
    object Show : RewardedAdapterDelegateEvent()
    data class Error(val error: CloudXError) : RewardedAdapterDelegateEvent()
    object Click : RewardedAdapterDelegateEvent()
    object Hide : RewardedAdapterDelegateEvent()
    object Impression : RewardedAdapterDelegateEvent()

    // Rewarded-specific events
    data class Reward(val reward: CloudXReward) : RewardedAdapterDelegateEvent()
}
