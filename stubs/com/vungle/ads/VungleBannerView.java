// Stand-in for the Vungle SDK's VungleBannerView: once loaded and shown on screen (attached, it and its ancestors
// visible) it shows a plain view of its size and reports start and impression; a tap on it is the user's click.
package com.vungle.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.RelativeLayout;

public class VungleBannerView extends RelativeLayout {

    private final VungleAdSize adSize;
    private final BannerAd bannerAd;

    public VungleBannerView(Context context, String placementId, VungleAdSize adSize) {
        super(context);
        this.adSize = adSize;
        this.bannerAd = new BannerAd(context, placementId);
    }

    public void setAdListener(BannerAdListener adListener) {
        bannerAd.setAdListener(adListener);
    }

    public void load(String adMarkup) {
        bannerAd.load(adMarkup);
    }

    public void finishAd() {
        bannerAd.finish();
        removeAllViews();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        render();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Also called from the View constructor, before bannerAd is set.
        if (bannerAd != null) render();
    }

    private void render() {
        if (!bannerAd.canPlayAd() || !isAttachedToWindow() || !isShown()) return;
        float density = getResources().getDisplayMetrics().density;
        View creative = new View(getContext());
        creative.setBackgroundColor(Color.rgb(0, 150, 136));
        creative.setOnClickListener(v -> bannerAd.userClicks());
        addView(creative, new LayoutParams(Math.round(adSize.width * density), Math.round(adSize.height * density)));
        bannerAd.play(getContext());
    }

    private final class BannerAd extends BaseAd {
        BannerAd(Context context, String placementId) {
            super(context, placementId);
        }

        @Override
        void onLoaded() {
            render();
        }
    }
}
