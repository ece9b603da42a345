// Stand-in for the Unity Ads SDK's TokenConfiguration: a bid token request; the stand-in's token is the same for
// every format.
package com.unity3d.ads;

public final class TokenConfiguration {

    private TokenConfiguration() {
    }

    public static final class Builder {

        public Builder(AdFormat adFormat) {
        }

        /** The stand-in makes no requests to send it with. */
        public Builder withMediationInfo(MediationInfo mediationInfo) {
            return this;
        }

        public TokenConfiguration build() {
            return new TokenConfiguration();
        }
    }
}
