// Stand-in for Meta Audience Network's InterstitialAdExtendedListener: adds the end of the ad's activity.
package com.facebook.ads;

public interface InterstitialAdExtendedListener extends InterstitialAdListener {

    void onInterstitialActivityDestroyed();
}
