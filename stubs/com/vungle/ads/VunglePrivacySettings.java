// Stand-in for the Vungle SDK's VunglePrivacySettings: keeps what it is given so a run can read it back.
package com.vungle.ads;

public final class VunglePrivacySettings {

    private static volatile Boolean gdprConsent;
    private static volatile Boolean ccpaOptIn;

    private VunglePrivacySettings() {
    }

    public static void setGDPRStatus(boolean optIn, String consentMessageVersion) {
        gdprConsent = optIn;
    }

    public static void setCCPAStatus(boolean optIn) {
        ccpaOptIn = optIn;
    }

    /** Stand-in only: the last GDPR consent given, null when never set. */
    public static Boolean getGDPRStatus() {
        return gdprConsent;
    }

    /** Stand-in only: the last CCPA opt-in given (false: the user opted out of sale), null when never set. */
    public static Boolean getCCPAStatus() {
        return ccpaOptIn;
    }
}
