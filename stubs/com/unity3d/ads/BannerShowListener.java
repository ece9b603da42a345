// Stand-in for the Unity Ads SDK's BannerShowListener.
package com.unity3d.ads;

public interface BannerShowListener {
    void onImpression(BannerAd bannerAd);

    void onClicked(BannerAd bannerAd);

    void onFailedToShow(BannerAd bannerAd, UnityAdsError error);
}
