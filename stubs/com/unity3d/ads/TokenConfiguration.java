// Stand-in for the Unity Ads SDK's TokenConfiguration: the format and mediation info of a bid token request.
package com.unity3d.ads;

public final class TokenConfiguration {
    private final AdFormat adFormat;
    private final MediationInfo mediationInfo;

    private TokenConfiguration(Builder builder) {
        adFormat = builder.adFormat;
        mediationInfo = builder.mediationInfo;
    }

    public AdFormat getAdFormat() {
        return adFormat;
    }

    public MediationInfo getMediationInfo() {
        return mediationInfo;
    }

    public static final class Builder {
        private final AdFormat adFormat;
        private MediationInfo mediationInfo;

        public Builder(AdFormat adFormat) {
            this.adFormat = adFormat;
        }

        public Builder withMediationInfo(MediationInfo mediationInfo) {
            this.mediationInfo = mediationInfo;
            return this;
        }

        public TokenConfiguration build() {
            return new TokenConfiguration(this);
        }
    }
}
