// Stand-in for the Mintegral SDK's MBBidNewInterstitialHandler: loadFromBid fills with a non-empty bid payload
// and fails with the SDK's empty-return error otherwise; showFromBid displays the ad (onAdShow) and records it
// in MintegralStandIn.lastShown(), through which a run clicks, finishes and closes it. Callbacks arrive on the
// main thread, to the listener set at that time.
package com.mbridge.msdk.newinterstitial.out;

import android.app.Activity;
import android.content.Context;

import com.mbridge.msdk.MintegralStandIn;
import com.mbridge.msdk.out.MBridgeIds;
import com.mbridge.msdk.out.RewardInfo;

import java.util.function.Consumer;

public class MBBidNewInterstitialHandler {

    private final String unitId;
    private final MBridgeIds ids;
    private volatile NewInterstitialListener listener;
    private volatile boolean ready;
    private volatile String creativeId;

    public MBBidNewInterstitialHandler(Context context, String placementId, String unitId) {
        this.unitId = unitId;
        this.ids = new MBridgeIds(placementId, unitId);
    }

    public void setInterstitialVideoListener(NewInterstitialListener listener) {
        this.listener = listener;
    }

    public void loadFromBid(String bidToken) {
        MintegralStandIn.post(() -> {
            if (bidToken == null || bidToken.isEmpty()) {
                ready = false;
                callListener(l -> l.onResourceLoadFail(ids, "EXCEPTION_RETURN_EMPTY"));
                return;
            }
            creativeId = unitId + "_" + Integer.toHexString(bidToken.hashCode());
            callListener(l -> l.onLoadCampaignSuccess(ids));
            ready = true;
            callListener(l -> l.onResourceLoadSuccess(ids));
        });
    }

    public boolean isBidReady() {
        return ready;
    }

    public String getCreativeIdWithUnitId() {
        return creativeId;
    }

    /** A loaded ad is shown once; showing again needs a new load. */
    public void showFromBid(Activity activity) {
        MintegralStandIn.post(() -> {
            if (!ready) {
                callListener(l -> l.onShowFail(ids, "no ads available can show"));
                return;
            }
            ready = false;
            MintegralStandIn.recordShown(new Shown());
            callListener(l -> l.onAdShow(ids));
        });
    }

    private void callListener(Consumer<NewInterstitialListener> callback) {
        NewInterstitialListener current = listener;
        if (current != null) {
            callback.accept(current);
        }
    }

    /** The ad on screen until the user closes it. */
    private final class Shown implements MintegralStandIn.ShownAd {
        private boolean completed;
        private boolean closed;

        @Override
        public void click() {
            MintegralStandIn.post(() -> {
                if (!closed) callListener(l -> l.onAdClicked(ids));
            });
        }

        @Override
        public void complete() {
            MintegralStandIn.post(() -> {
                if (closed || completed) return;
                completed = true;
                callListener(l -> l.onVideoComplete(ids));
            });
        }

        @Override
        public void close() {
            MintegralStandIn.post(() -> {
                if (closed) return;
                closed = true;
                callListener(l -> l.onAdClose(ids, new RewardInfo(completed)));
            });
        }
    }
}
