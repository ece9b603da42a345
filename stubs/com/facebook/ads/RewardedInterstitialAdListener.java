// Stand-in for Meta Audience Network's RewardedInterstitialAdListener: the reward and the close of a
// rewarded interstitial.
package com.facebook.ads;

public interface RewardedInterstitialAdListener extends AdListener {

    void onRewardedInterstitialCompleted();

    void onRewardedInterstitialClosed();
}
