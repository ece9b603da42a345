// Stand-in for the Vungle SDK's RewardedAd: a user who watches it to the end earns the reward.
package com.vungle.ads;

import android.content.Context;

public class RewardedAd extends BaseAd {
    public RewardedAd(Context context, String placementId, AdConfig adConfig) {
        super(context, placementId);
    }
}
