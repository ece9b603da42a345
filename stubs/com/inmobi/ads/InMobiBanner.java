// Stand-in for the InMobi SDK's InMobiBanner: a view whose load with a bid response fills and an empty
// one fails with INVALID_RESPONSE_IN_LOAD. A loaded banner reports its impression once it is on screen,
// and a tap on it reports a click. Callbacks arrive on the
// main thread, as the SDK's do.
package com.inmobi.ads;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.inmobi.ads.listeners.BannerAdEventListener;

import java.util.HashMap;
import java.util.Map;

public class InMobiBanner extends RelativeLayout {

    public enum AnimationType { ANIMATION_OFF }

    private final Handler main = new Handler(Looper.getMainLooper());
    private BannerAdEventListener listener;
    private boolean loaded;
    private boolean impressionReported;
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = this::reportImpressionIfShown;

    public InMobiBanner(Context context, long placementId) {
        super(context);
        setOnClickListener(v -> click());
    }

    /** Targeting extras; the stand-in's fill does not depend on them. */
    public void setExtras(Map<String, String> extras) {
    }

    /** The stand-in shows its ad without animation whatever the type. */
    public void setAnimationType(AnimationType animationType) {
    }

    /** The stand-in shows one ad per load and never refreshes on its own. */
    public void setEnableAutoRefresh(boolean enabled) {
    }

    public void setListener(BannerAdEventListener listener) {
        this.listener = listener;
    }

    public void load(byte[] response) {
        main.post(() -> {
            if (listener == null) {
                return;
            }
            if (response == null || response.length == 0) {
                listener.onAdLoadFailed(this,
                        new InMobiAdRequestStatus(InMobiAdRequestStatus.StatusCode.INVALID_RESPONSE_IN_LOAD));
                return;
            }
            AdMetaInfo info = new AdMetaInfo();
            listener.onAdFetchSuccessful(this, info);
            loaded = true;
            impressionReported = false;
            listener.onAdLoadSucceeded(this, info);
            reportImpressionIfShown();
        });
    }

    /** The user taps the banner. */
    public void click() {
        if (loaded && listener != null) {
            listener.onAdClicked(this, new HashMap<>());
        }
    }

    public void destroy() {
        listener = null;
        loaded = false;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        super.onDetachedFromWindow();
    }

    /** One impression per loaded ad, when it is first on screen (checked on load and on each layout pass). */
    private void reportImpressionIfShown() {
        if (loaded && !impressionReported && listener != null && isShown() && getGlobalVisibleRect(new Rect())) {
            impressionReported = true;
            listener.onAdImpression(this);
        }
    }
}
