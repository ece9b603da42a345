package io.cloudx.sdk

interface CloudXRewardedListener : CloudXFullscreenAdListener {
    /**
     * Called at most once per show, when the user has earned the ad unit's reward.
     */
    fun onUserRewarded(cloudXAd: CloudXAd, reward: CloudXReward)
}
