// Stand-in for Meta Audience Network's RewardedInterstitialAd: a load with a bid payload fills, an empty payload
// fails with an AdError; show logs the impression (the SDK has no display callback for this format), and a run
// can click, finish (reward) or close the ad through AudienceNetworkStandIn. Callbacks arrive on the main
// thread and stop after destroy.
package com.facebook.ads;

import android.content.Context;

public class RewardedInterstitialAd implements Ad {

    private final String placementId;
    private volatile boolean loaded;
    private volatile boolean destroyed;
    private volatile RewardedInterstitialAdListener listener;

    public RewardedInterstitialAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public RewardedInterstitialAdLoadConfigBuilder buildLoadAdConfig() {
        return new RewardedInterstitialAdLoadConfigBuilder();
    }

    public void loadAd(RewardedInterstitialLoadAdConfig config) {
        final RewardedInterstitialAdListener target = config.listener;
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
        final RewardedInterstitialAdListener target = listener;
        if (!loaded || destroyed || target == null) return false;
        loaded = false;
        AudienceNetworkStandIn.shown(new AudienceNetworkStandIn.Shown() {
            @Override
            public void click() {
                deliver(() -> target.onAdClicked(RewardedInterstitialAd.this));
            }

            @Override
            public void close() {
                // The ad's activity finishes with the close, so an extended listener also hears its end.
                deliver(() -> {
                    target.onRewardedInterstitialClosed();
                    if (target instanceof RewardedInterstitialAdExtendedListener) {
                        ((RewardedInterstitialAdExtendedListener) target).onRewardedInterstitialActivityDestroyed();
                    }
                });
            }

            @Override
            public void complete() {
                deliver(target::onRewardedInterstitialCompleted);
            }
        });
        deliver(() -> target.onLoggingImpression(this));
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

    public static class RewardedInterstitialLoadAdConfig {
        private final RewardedInterstitialAdListener listener;
        private final String bid;

        private RewardedInterstitialLoadAdConfig(RewardedInterstitialAdListener listener, String bid) {
            this.listener = listener;
            this.bid = bid;
        }
    }

    public static class RewardedInterstitialAdLoadConfigBuilder {
        private RewardedInterstitialAdListener listener;
        private String bid;

        public RewardedInterstitialAdLoadConfigBuilder withAdListener(RewardedInterstitialAdListener listener) {
            this.listener = listener;
            return this;
        }

        public RewardedInterstitialAdLoadConfigBuilder withBid(String bid) {
            this.bid = bid;
            return this;
        }

        public RewardedInterstitialLoadAdConfig build() {
            return new RewardedInterstitialLoadAdConfig(listener, bid);
        }
    }
}
