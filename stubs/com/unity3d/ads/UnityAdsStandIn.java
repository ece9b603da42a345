// Stand-in for the Unity Ads SDK: the hooks through which a run acts as the user on the ads Unity Ads shows
// and reads back what reached Unity Ads (initialisation, bid token, consent metadata).
package com.unity3d.ads;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class UnityAdsStandIn {

    /** A full-screen ad on screen, as the user can end it. */
    public interface Shown {
        void click();

        /** Closes the ad before its end (ShowFinishState.SKIPPED): no reward. */
        void close();

        /** Watches the ad to its end (ShowFinishState.COMPLETED): a rewarded ad rewards first. */
        void complete();
    }

    /** How long a loaded ad stays valid unshown before Unity Ads expires it. */
    public static final long AD_LIFETIME_MS = 60 * 60 * 1000L;

    /** The bid token of this process. */
    static final String TOKEN = UUID.randomUUID().toString();

    static final Map<String, Object> metaData = new ConcurrentHashMap<>();
    static volatile InitializationConfiguration initialization;
    static volatile Shown lastShown;

    private UnityAdsStandIn() {
    }

    public static String token() {
        return TOKEN;
    }

    /** The configuration of the last UnityAds.initialize call, or null. */
    public static InitializationConfiguration lastInitialization() {
        return initialization;
    }

    /** The privacy metadata set so far, e.g. "gdpr.consent" and "privacy.consent". */
    public static Map<String, Object> metaData() {
        return new HashMap<>(metaData);
    }

    /** The full-screen ad shown last, or null. */
    public static Shown lastShown() {
        return lastShown;
    }
}
