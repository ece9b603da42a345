// Stand-in for the Unity Ads SDK's InterstitialShowListener.
package com.unity3d.ads;

public interface InterstitialShowListener {
    void onStarted(InterstitialAd ad);

    void onClicked(InterstitialAd ad);

    void onCompleted(InterstitialAd ad, ShowFinishState state);

    void onFailed(InterstitialAd ad, UnityAdsError error);
}
