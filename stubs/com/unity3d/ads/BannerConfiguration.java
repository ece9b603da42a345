// Stand-in for the Unity Ads SDK's BannerConfiguration: placement, size, show listener and bid payload (ad
// markup) of a banner load.
package com.unity3d.ads;

/**
 * Builder collects the values and build copies them into an unchangeable configuration; ad markup
 * stays null without withAdMarkup, and BannerAd.load then reports no fill.
 */
public final class BannerConfiguration {
    private final String placementId;
    private final BannerSize size;
    private final BannerShowListener showListener;
    private final String adMarkup;

    private BannerConfiguration(Builder builder) {
        placementId = builder.placementId;
        size = builder.size;
        showListener = builder.showListener;
        adMarkup = builder.adMarkup;
    }

    public String getPlacementId() {
        return placementId;
    }

    public BannerSize getSize() {
        return size;
    }

    public BannerShowListener getShowListener() {
        return showListener;
    }

    public String getAdMarkup() {
        return adMarkup;
    }

    public static final class Builder {
        private final String placementId;
        private final BannerSize size;
        private final BannerShowListener showListener;
        private String adMarkup;

        public Builder(String placementId, BannerSize size, BannerShowListener showListener) {
            this.placementId = placementId;
            this.size = size;
            this.showListener = showListener;
        }

        public Builder withAdMarkup(String adMarkup) {
            this.adMarkup = adMarkup;
            return this;
        }

        /** The stand-in makes no requests to send it with. */
        public Builder withMediationInfo(MediationInfo mediationInfo) {
            return this;
        }

        public BannerConfiguration build() {
            return new BannerConfiguration(this);
        }
    }
}
