// Stand-in for the InMobi SDK's InMobiInterstitial (interstitial and rewarded placements alike): a load
// with a bid response fills, an empty one fails with INVALID_RESPONSE_IN_LOAD; show reports display and
// impression. A run acts as the user on the shown ad through lastShown(): click(), complete() (the
// rewarded video played to its end) and close(). Callbacks arrive on the main thread, as the SDK's do.
package com.inmobi.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.inmobi.ads.listeners.InterstitialAdEventListener;

import java.util.HashMap;
import java.util.Map;

public class InMobiInterstitial {

    private static volatile InMobiInterstitial lastShown;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final InterstitialAdEventListener listener;
    private AdMetaInfo metaInfo;
    private volatile boolean ready;
    private volatile boolean showing;

    public InMobiInterstitial(Context context, long placementId, InterstitialAdEventListener listener) {
        this.listener = listener;
    }

    /** The ad most recently shown, or null before any show. */
    public static InMobiInterstitial lastShown() {
        return lastShown;
    }

    /** Targeting extras; the stand-in's fill does not depend on them. */
    public void setExtras(Map<String, String> extras) {
    }

    public void load(byte[] response) {
        main.post(() -> {
            if (response == null || response.length == 0) {
                listener.onAdLoadFailed(this,
                        new InMobiAdRequestStatus(InMobiAdRequestStatus.StatusCode.INVALID_RESPONSE_IN_LOAD));
                return;
            }
            metaInfo = new AdMetaInfo();
            listener.onAdFetchSuccessful(this, metaInfo);
            ready = true;
            listener.onAdLoadSucceeded(this, metaInfo);
        });
    }

    public boolean isReady() {
        return ready;
    }

    /** Shows the loaded ad once; a show without a ready ad fails to display. */
    public void show() {
        if (!ready) {
            main.post(() -> listener.onAdDisplayFailed(this));
            return;
        }
        ready = false;
        showing = true;
        lastShown = this;
        main.post(() -> {
            listener.onAdWillDisplay(this);
            listener.onAdDisplayed(this, metaInfo);
            listener.onAdImpression(this);
        });
    }

    /** The user taps the showing ad. */
    public void click() {
        if (showing) {
            main.post(() -> listener.onAdClicked(this, new HashMap<>()));
        }
    }

    /** The showing rewarded ad plays to its end and unlocks its reward. */
    public void complete() {
        if (showing) {
            main.post(() -> listener.onRewardsUnlocked(this, new HashMap<>()));
        }
    }

    /** The user closes the showing ad. */
    public void close() {
        if (showing) {
            showing = false;
            main.post(() -> listener.onAdDismissed(this));
        }
    }
}
