package io.cloudx.sdk

/**
 * Do not instantiate this interface directly, use [CloudX] APIs to create an instance instead.
 */
interface CloudXRewardedAd : CloudXFullscreenAd<CloudXRewardedListener>
