// Stand-in for Meta Audience Network's RewardedInterstitialAdExtendedListener: adds the end of the ad's activity.
package com.facebook.ads;

public interface RewardedInterstitialAdExtendedListener extends RewardedInterstitialAdListener {

    void onRewardedInterstitialActivityDestroyed();
}
