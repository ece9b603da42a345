// Stand-in for Meta Audience Network's AdSettings: keeps the test-mode settings it is given, for a run to read back.
package com.facebook.ads;

public class AdSettings {

    private static volatile boolean testMode;

    public static void setTestMode(boolean enabled) {
        testMode = enabled;
    }

    /** Read-back for a run. */
    public static boolean isTestMode() {
        return testMode;
    }

    /** The SDK's extra debug logging; the stand-in has none to turn on. */
    public static void setDebugBuild(boolean enabled) {
    }
}
