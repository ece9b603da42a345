// Stand-in for the Unity Ads SDK's InitializationConfiguration: the game id (test mode and mediation
// info change nothing in the stand-in).
package com.unity3d.ads;

public final class InitializationConfiguration {
    private final String gameId;

    private InitializationConfiguration(Builder builder) {
        gameId = builder.gameId;
    }

    public String getGameId() {
        return gameId;
    }

    public static final class Builder {
        private final String gameId;

        public Builder(String gameId) {
            this.gameId = gameId;
        }

        public Builder withTestMode(boolean testMode) {
            return this;
        }

        /** The stand-in makes no requests to send it with. */
        public Builder withMediationInfo(MediationInfo mediationInfo) {
            return this;
        }

        public InitializationConfiguration build() {
            return new InitializationConfiguration(this);
        }
    }
}
