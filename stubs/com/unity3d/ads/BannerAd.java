// Stand-in for the Unity Ads SDK's BannerAd: a load with a bid payload fills with a plain view of the
// requested size; the impression comes when that view is first on screen, a click on it is a click,
// and a banner without an impression expires after UnityAdsStandIn.AD_LIFETIME_MS.
package com.unity3d.ads;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

public final class BannerAd {

    private final BannerConfiguration configuration;
    private final View view;
    private Runnable onAdExpired;
    private boolean impressed;

    private BannerAd(BannerConfiguration configuration, Context context) {
        this.configuration = configuration;
        float density = context.getResources().getDisplayMetrics().density;
        BannerSize size = configuration.getSize();
        view = new View(context);
        view.setBackgroundColor(Color.DKGRAY);
        view.setLayoutParams(new ViewGroup.LayoutParams(
                Math.round(size.getWidth() * density), Math.round(size.getHeight() * density)));
        view.setOnClickListener(v -> configuration.getShowListener().onClicked(this));
        ViewTreeObserver.OnGlobalLayoutListener layoutListener = this::checkOnScreen;
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                v.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
                // Unity Ads reports once the banner has rendered, after the call that attached it.
                UnityAds.runOnMain(BannerAd.this::checkOnScreen);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                v.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            }
        });
    }

    /** The impression, once: the first time the view is attached, shown and has some area on screen. */
    private void checkOnScreen() {
        if (!impressed && view.isAttachedToWindow() && view.isShown() && view.getGlobalVisibleRect(new Rect())) {
            impressed = true;
            configuration.getShowListener().onImpression(this);
        }
    }

    /** Fills on the main thread when the configuration carries a bid payload, else fails with no fill. */
    public static void load(BannerConfiguration configuration, LoadListener<BannerAd> listener) {
        UnityAds.runOnMain(() -> {
            String adMarkup = configuration.getAdMarkup();
            if (adMarkup == null || adMarkup.isEmpty()) {
                listener.onAdLoaded(null, new UnityAdsError(UnityAdsError.LOAD_NO_FILL,
                        "No fill for placement " + configuration.getPlacementId()));
                return;
            }
            BannerAd ad = new BannerAd(configuration, application());
            UnityAds.runOnMainAfter(UnityAdsStandIn.AD_LIFETIME_MS, () -> {
                if (!ad.impressed && ad.onAdExpired != null) {
                    ad.onAdExpired.run();
                }
            });
            listener.onAdLoaded(ad, null);
        });
    }

    public View getView() {
        return view;
    }

    /** Called on the main thread when the banner has had no impression UnityAdsStandIn.AD_LIFETIME_MS after its load. */
    public void setOnAdExpired(Runnable onAdExpired) {
        this.onAdExpired = onAdExpired;
    }

    /** Unity Ads finds the application itself, without a context from the caller. */
    private static Context application() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no application", e);
        }
    }
}
