// Stand-in for the Unity Ads SDK's UnityAds entry point: initialisation succeeds for the given game id,
// the bid token is made once per process, and the consent calls are kept as Unity Ads' metadata keys.
package com.unity3d.ads;

import android.os.Handler;
import android.os.Looper;

public final class UnityAds {

    private static final String VERSION = "4.17.0";

    private static volatile boolean initialized;

    private UnityAds() {
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static String getVersion() {
        return VERSION;
    }

    /** Keeps the configuration for a run to read back and reports success on the main thread. */
    public static void initialize(InitializationConfiguration configuration, InitializationListener listener) {
        UnityAdsStandIn.initialization = configuration;
        runOnMain(() -> {
            initialized = true;
            listener.onInitializationComplete(null);
        });
    }

    /** Answers at once: the process's token once initialised, null before. */
    public static void getToken(TokenConfiguration configuration, IUnityAdsTokenListener listener) {
        listener.onUnityAdsTokenReady(initialized ? UnityAdsStandIn.TOKEN : null);
    }

    /** GDPR consent, kept as the "gdpr.consent" metadata value. */
    public static void setUserConsent(boolean consent) {
        UnityAdsStandIn.metaData.put("gdpr.consent", consent);
    }

    /** CCPA opt-out of sale, kept as "privacy.consent", which Unity Ads reads as consent to sell: its inverse. */
    public static void setUserOptOut(boolean optOut) {
        UnityAdsStandIn.metaData.put("privacy.consent", !optOut);
    }

    /** Unity Ads calls its listeners on the main thread. */
    static void runOnMain(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    static void runOnMainAfter(long delayMillis, Runnable task) {
        new Handler(Looper.getMainLooper()).postDelayed(task, delayMillis);
    }
}
