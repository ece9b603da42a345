// Stand-in for the Unity Ads SDK's LoadConfiguration: the placement, bid payload (ad markup) and mediation
// info of a full-screen load.
package com.unity3d.ads;

public final class LoadConfiguration {
    private final String placementId;
    private final String adMarkup;
    private final MediationInfo mediationInfo;

    private LoadConfiguration(Builder builder) {
        placementId = builder.placementId;
        adMarkup = builder.adMarkup;
        mediationInfo = builder.mediationInfo;
    }

    public String getPlacementId() {
        return placementId;
    }

    public String getAdMarkup() {
        return adMarkup;
    }

    public MediationInfo getMediationInfo() {
        return mediationInfo;
    }

    public static final class Builder {
        private final String placementId;
        private String adMarkup;
        private MediationInfo mediationInfo;

        public Builder(String placementId) {
            this.placementId = placementId;
        }

        public Builder withAdMarkup(String adMarkup) {
            this.adMarkup = adMarkup;
            return this;
        }

        public Builder withMediationInfo(MediationInfo mediationInfo) {
            this.mediationInfo = mediationInfo;
            return this;
        }

        public LoadConfiguration build() {
            return new LoadConfiguration(this);
        }
    }
}
