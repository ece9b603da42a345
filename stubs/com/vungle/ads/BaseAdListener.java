// Stand-in for the Vungle SDK's BaseAdListener: the callbacks every Vungle ad format reports, on the main thread.
package com.vungle.ads;

public interface BaseAdListener {
    void onAdLoaded(BaseAd baseAd);

    void onAdFailedToLoad(BaseAd baseAd, VungleError adError);

    void onAdStart(BaseAd baseAd);

    void onAdImpression(BaseAd baseAd);

    void onAdFailedToPlay(BaseAd baseAd, VungleError adError);

    void onAdClicked(BaseAd baseAd);

    void onAdLeftApplication(BaseAd baseAd);

    void onAdEnd(BaseAd baseAd);
}
