// Stand-in for the Unity Ads SDK's RewardedShowListener.
package com.unity3d.ads;

public interface RewardedShowListener {
    void onStarted(RewardedAd ad);

    void onClicked(RewardedAd ad);

    /** The user earned the reward; comes before onCompleted. */
    void onRewarded(RewardedAd ad);

    void onCompleted(RewardedAd ad, ShowFinishState state);

    void onFailed(RewardedAd ad, UnityAdsError error);
}
