// Stand-in for Meta Audience Network's AdSettings: keeps the test-mode settings it is given, for a run to read back.
package com.facebook.ads;

public class AdSettings {

    private static volatile boolean testMode;
    private static volatile boolean debugBuild;

    public static void setTestMode(boolean enabled) {
        testMode = enabled;
    }

    /** Read-back for a run. */
    public static boolean isTestMode() {
        return testMode;
    }

    public static void setDebugBuild(boolean enabled) {
        debugBuild = enabled;
    }

    /** Read-back for a run; the SDK keeps this flag to itself. */
    public static boolean isDebugBuild() {
        return debugBuild;
    }
}
