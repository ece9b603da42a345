// Stand-in for the Mintegral SDK's MBBannerView: a plain view of the banner's size. loadFromBid fills with a
// non-empty bid payload and fails with the SDK's empty-return error otherwise; a loaded banner logs its
// impression once it is shown on screen; a tap on it then reports a click. It is then MintegralStandIn.lastShown(),
// through which a run clicks it or taps its close button (when allowed). It never refreshes on its own. Callbacks
// arrive on the main thread.
package com.mbridge.msdk.out;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.RelativeLayout;

import com.mbridge.msdk.MintegralStandIn;

public class MBBannerView extends RelativeLayout {

    private MBridgeIds ids;
    private String unitId;
    private BannerAdListener listener;
    private boolean allowCloseButton;
    private boolean loaded;
    private boolean impressionLogged;
    private boolean released;
    private String creativeId;

    public MBBannerView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(255, 112, 0));
        setOnClickListener(v -> {
            if (impressionLogged && !released && listener != null) listener.onClick(ids);
        });
    }

    public void init(BannerSize size, String placementId, String unitId) {
        this.ids = new MBridgeIds(placementId, unitId);
        this.unitId = unitId;
        float density = getResources().getDisplayMetrics().density;
        setMinimumWidth((int) (size.width * density));
        setMinimumHeight((int) (size.height * density));
    }

    /** Seconds between refreshes; the stand-in shows one ad per load whatever the value. */
    public void setRefreshTime(int seconds) {
    }

    public void setAllowShowCloseBtn(boolean allow) {
        this.allowCloseButton = allow;
    }

    public void setBannerAdListener(BannerAdListener listener) {
        this.listener = listener;
    }

    public void loadFromBid(String bidToken) {
        MintegralStandIn.post(() -> {
            if (released) return;
            if (bidToken == null || bidToken.isEmpty()) {
                if (listener != null) listener.onLoadFailed(ids, "EXCEPTION_RETURN_EMPTY");
                return;
            }
            creativeId = unitId + "_" + Integer.toHexString(bidToken.hashCode());
            loaded = true;
            impressionLogged = false;
            if (listener != null) listener.onLoadSuccessed(ids);
            logImpressionIfShown();
        });
    }

    public String getCreativeIdWithUnitId() {
        return creativeId;
    }

    public void release() {
        released = true;
        listener = null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        logImpressionIfShown();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        logImpressionIfShown();
    }

    private void logImpressionIfShown() {
        if (!loaded || impressionLogged || released || !isShown()) return;
        impressionLogged = true;
        MintegralStandIn.recordShown(new MintegralStandIn.ShownAd() {
            @Override
            public void click() {
                MintegralStandIn.post(() -> {
                    if (listener != null) listener.onClick(ids);
                });
            }

            @Override
            public void close() {
                MintegralStandIn.post(() -> {
                    if (allowCloseButton && listener != null) listener.onCloseBanner(ids);
                });
            }

            @Override
            public void complete() {
                // A banner has no video to finish.
            }
        });
        if (listener != null) listener.onLogImpression(ids);
    }
}
