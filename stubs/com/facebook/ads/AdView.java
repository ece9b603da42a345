// Stand-in for Meta Audience Network's AdView (banner and medium rectangle): a load with a bid payload fills,
// an empty payload fails with an AdError; the impression is logged once the loaded view is on screen (attached
// and shown, checked on attach and on each layout pass); a tap on it (or a click through AudienceNetworkStandIn)
// then reports a click. Callbacks arrive on the main thread and stop after destroy.
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Unlike Meta's AdView, which requests its ad from Meta's servers and renders the creative, this
 * stub makes no network request. Any non-empty bid fills on the next main-thread turn, and the
 * view shows only a solid blue background.
 */
public class AdView extends FrameLayout implements Ad {

    private final String placementId;
    private AdListener listener;
    private boolean loaded;
    private boolean impressionLogged;
    private boolean destroyed;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        this.placementId = placementId;
        setBackgroundColor(Color.rgb(24, 119, 242));
        int heightPx = (int) (adSize.getHeight() * context.getResources().getDisplayMetrics().density);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightPx));
        setOnClickListener(v -> {
            if (impressionLogged && !destroyed && listener != null) listener.onAdClicked(this);
        });
    }

    public AdViewLoadConfigBuilder buildLoadAdConfig() {
        return new AdViewLoadConfigBuilder();
    }

    public void loadAd(AdViewLoadConfig config) {
        final AdListener target = config.listener;
        final String bid = config.bid;
        listener = target;
        loaded = false;
        impressionLogged = false;
        AudienceNetworkStandIn.onMain(() -> {
            if (destroyed || target == null) return;
            if (bid == null || bid.isEmpty()) {
                target.onError(this, new AdError(AdError.NO_FILL_ERROR_CODE, "No fill: empty bid payload for " + placementId));
                return;
            }
            loaded = true;
            target.onAdLoaded(this);
            logImpressionIfVisible();
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        AudienceNetworkStandIn.onMain(this::logImpressionIfVisible);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        logImpressionIfVisible();
    }

    private void logImpressionIfVisible() {
        final AdListener target = listener;
        if (destroyed || !loaded || impressionLogged || target == null || !isShown()) return;
        impressionLogged = true;
        AudienceNetworkStandIn.shown(new AudienceNetworkStandIn.Shown() {
            @Override
            public void click() {
                AudienceNetworkStandIn.onMain(() -> {
                    if (!destroyed) target.onAdClicked(AdView.this);
                });
            }

            @Override
            public void close() {
                throw new UnsupportedOperationException("a banner has no close");
            }

            @Override
            public void complete() {
                throw new UnsupportedOperationException("a banner has no reward");
            }
        });
        target.onLoggingImpression(this);
    }

    @Override
    public boolean isAdInvalidated() {
        return destroyed;
    }

    @Override
    public void destroy() {
        destroyed = true;
        loaded = false;
    }

    public static class AdViewLoadConfig {
        private final AdListener listener;
        private final String bid;

        private AdViewLoadConfig(AdListener listener, String bid) {
            this.listener = listener;
            this.bid = bid;
        }
    }

    public static class AdViewLoadConfigBuilder {
        private AdListener listener;
        private String bid;

        public AdViewLoadConfigBuilder withAdListener(AdListener listener) {
            this.listener = listener;
            return this;
        }

        public AdViewLoadConfigBuilder withBid(String bid) {
            this.bid = bid;
            return this;
        }

        public AdViewLoadConfig build() {
            return new AdViewLoadConfig(listener, bid);
        }
    }
}
