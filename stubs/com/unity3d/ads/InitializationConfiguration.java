// Stand-in for the Unity Ads SDK's InitializationConfiguration: the game id, test mode and mediation info.
package com.unity3d.ads;

public final class InitializationConfiguration {
    private final String gameId;
    private final boolean testMode;
    private final MediationInfo mediationInfo;

    private InitializationConfiguration(Builder builder) {
        gameId = builder.gameId;
        testMode = builder.testMode;
        mediationInfo = builder.mediationInfo;
    }

    public String getGameId() {
        return gameId;
    }

    public boolean isTestMode() {
        return testMode;
    }

    public MediationInfo getMediationInfo() {
        return mediationInfo;
    }

    public static final class Builder {
        private final String gameId;
        private boolean testMode;
        private MediationInfo mediationInfo;

        public Builder(String gameId) {
            this.gameId = gameId;
        }

        public Builder withTestMode(boolean testMode) {
            this.testMode = testMode;
            return this;
        }

        public Builder withMediationInfo(MediationInfo mediationInfo) {
            this.mediationInfo = mediationInfo;
            return this;
        }

        public InitializationConfiguration build() {
            return new InitializationConfiguration(this);
        }
    }
}
