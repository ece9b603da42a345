// Stand-in for Meta Audience Network's InterstitialAd: a load with a bid payload fills, an empty payload fails
// with an AdError; show reports display and impression, and a run can click or close the ad through
// AudienceNetworkStandIn. Callbacks arrive on the main thread and stop after destroy.
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd implements Ad {

    private final String placementId;
    private volatile boolean loaded;
    private volatile boolean destroyed;
    private volatile InterstitialAdListener listener;

    public InterstitialAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public InterstitialAdLoadConfigBuilder buildLoadAdConfig() {
        return new InterstitialAdLoadConfigBuilder();
    }

    public void loadAd(InterstitialLoadAdConfig config) {
        final InterstitialAdListener target = config.listener;
        final String bid = config.bid;
        listener = target;
        loaded = false;
        AudienceNetworkStandIn.onMain(() -> {
            if (destroyed || target == null) return;
            if (bid == null || bid.isEmpty()) {
                target.onError(this, new AdError(AdError.NO_FILL_ERROR_CODE, "No fill: empty bid payload for " + placementId));
            } else {
                loaded = true;
                target.onAdLoaded(this);
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    @Override
    public boolean isAdInvalidated() {
        return destroyed;
    }

    /** Shows the loaded ad once; false when there is none to show. */
    public boolean show() {
        final InterstitialAdListener target = listener;
        if (!loaded || destroyed || target == null) return false;
        loaded = false;
        AudienceNetworkStandIn.shown(new AudienceNetworkStandIn.Shown() {
            @Override
            public void click() {
                deliver(() -> target.onAdClicked(InterstitialAd.this));
            }

            @Override
            public void close() {
                // The ad's activity finishes with the close, so an extended listener also hears its end.
                deliver(() -> {
                    target.onInterstitialDismissed(InterstitialAd.this);
                    if (target instanceof InterstitialAdExtendedListener) {
                        ((InterstitialAdExtendedListener) target).onInterstitialActivityDestroyed();
                    }
                });
            }

            @Override
            public void complete() {
                throw new UnsupportedOperationException("an interstitial has no reward");
            }
        });
        deliver(() -> {
            target.onInterstitialDisplayed(this);
            target.onLoggingImpression(this);
        });
        return true;
    }

    @Override
    public void destroy() {
        destroyed = true;
        loaded = false;
    }

    private void deliver(Runnable callback) {
        AudienceNetworkStandIn.onMain(() -> {
            if (!destroyed) callback.run();
        });
    }

    public static class InterstitialLoadAdConfig {
        private final InterstitialAdListener listener;
        private final String bid;

        private InterstitialLoadAdConfig(InterstitialAdListener listener, String bid) {
            this.listener = listener;
            this.bid = bid;
        }
    }

    public static class InterstitialAdLoadConfigBuilder {
        private InterstitialAdListener listener;
        private String bid;

        public InterstitialAdLoadConfigBuilder withAdListener(InterstitialAdListener listener) {
            this.listener = listener;
            return this;
        }

        public InterstitialAdLoadConfigBuilder withBid(String bid) {
            this.bid = bid;
            return this;
        }

        public InterstitialLoadAdConfig build() {
            return new InterstitialLoadAdConfig(listener, bid);
        }
    }
}
