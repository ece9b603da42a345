// Stand-in for the Unity Ads SDK's InterstitialAd: a load with a bid payload fills, an empty one fails with
// no fill; show starts the ad on the main thread, and a run clicks, closes or completes it through
// UnityAdsStandIn.lastShown(). An ad shows once, and expires unshown after UnityAdsStandIn.AD_LIFETIME_MS.
package com.unity3d.ads;

import android.app.Activity;

public final class InterstitialAd implements UnityAdsStandIn.Shown {

    private Runnable onAdExpired;
    private boolean shown;
    /** The listener of the show on screen; null before show and after it ends. */
    private InterstitialShowListener showListener;

    private InterstitialAd() {
    }

    public static void load(LoadConfiguration configuration, LoadListener<InterstitialAd> listener) {
        UnityAds.runOnMain(() -> {
            String adMarkup = configuration.getAdMarkup();
            if (adMarkup == null || adMarkup.isEmpty()) {
                listener.onAdLoaded(null, new UnityAdsError(UnityAdsError.LOAD_NO_FILL,
                        "No fill for placement " + configuration.getPlacementId()));
            } else {
                InterstitialAd ad = new InterstitialAd();
                UnityAds.runOnMainAfter(UnityAdsStandIn.AD_LIFETIME_MS, () -> {
                    if (!ad.shown && ad.onAdExpired != null) {
                        ad.onAdExpired.run();
                    }
                });
                listener.onAdLoaded(ad, null);
            }
        });
    }

    /** Called on the main thread when the ad is still unshown UnityAdsStandIn.AD_LIFETIME_MS after its load. */
    public void setOnAdExpired(Runnable onAdExpired) {
        this.onAdExpired = onAdExpired;
    }

    public void show(Activity activity, ShowConfiguration showConfiguration, InterstitialShowListener listener) {
        UnityAds.runOnMain(() -> {
            if (shown) {
                listener.onFailed(this, new UnityAdsError(UnityAdsError.SHOW_ALREADY_SHOWN, "Ad has already been shown"));
                return;
            }
            shown = true;
            showListener = listener;
            UnityAdsStandIn.lastShown = this;
            listener.onStarted(this);
        });
    }

    @Override
    public void click() {
        if (showListener != null) {
            showListener.onClicked(this);
        }
    }

    @Override
    public void close() {
        finish(ShowFinishState.SKIPPED);
    }

    @Override
    public void complete() {
        finish(ShowFinishState.COMPLETED);
    }

    private void finish(ShowFinishState state) {
        InterstitialShowListener listener = showListener;
        if (listener == null) {
            return;
        }
        showListener = null;
        listener.onCompleted(this, state);
    }
}
