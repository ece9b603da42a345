// Stand-in for the Vungle SDK's RewardedAdListener: adds the reward callback.
package com.vungle.ads;

public interface RewardedAdListener extends BaseAdListener {
    void onAdRewarded(BaseAd baseAd);
}
