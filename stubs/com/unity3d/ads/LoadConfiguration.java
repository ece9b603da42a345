// Stand-in for the Unity Ads SDK's LoadConfiguration: the placement and bid payload (ad markup) of a
// full-screen load.
package com.unity3d.ads;

public final class LoadConfiguration {
    private final String placementId;
    private final String adMarkup;

    private LoadConfiguration(Builder builder) {
        placementId = builder.placementId;
        adMarkup = builder.adMarkup;
    }

    public String getPlacementId() {
        return placementId;
    }

    public String getAdMarkup() {
        return adMarkup;
    }

    public static final class Builder {
        private final String placementId;
        private String adMarkup;

        public Builder(String placementId) {
            this.placementId = placementId;
        }

        public Builder withAdMarkup(String adMarkup) {
            this.adMarkup = adMarkup;
            return this;
        }

        /** The stand-in makes no requests to send it with. */
        public Builder withMediationInfo(MediationInfo mediationInfo) {
            return this;
        }

        public LoadConfiguration build() {
            return new LoadConfiguration(this);
        }
    }
}
