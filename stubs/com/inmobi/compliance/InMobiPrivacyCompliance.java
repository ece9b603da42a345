// Stand-in for the InMobi SDK's InMobiPrivacyCompliance: keeps the do-not-sell flag for a run to read back.
package com.inmobi.compliance;

public final class InMobiPrivacyCompliance {

    private static volatile Boolean doNotSell;

    private InMobiPrivacyCompliance() {
    }

    public static void setDoNotSell(boolean isDoNotSell) {
        doNotSell = isDoNotSell;
    }

    /** The last flag set, or null when none was. */
    public static Boolean isDoNotSell() {
        return doNotSell;
    }
}
