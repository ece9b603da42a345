// Stand-in for the Mintegral SDK (com.mbridge.msdk): not an SDK class but the run's hook into the stand-in.
// It keeps what reached the SDK (the init configuration, consent and do-not-track calls) for a run to read
// back, the ad the SDK showed last, through which a run plays the user, and the SDK's main-thread dispatch.
package com.mbridge.msdk;

import android.os.Handler;
import android.os.Looper;

import java.util.Map;

public final class MintegralStandIn {

    /** The configuration map given to MBridgeSDK.init; null until the SDK is initialised. */
    public static volatile Map<String, String> initConfiguration;

    /** The last setConsentStatus value (1 consent, 0 none); null when unset or reset to the SDK's default. */
    public static volatile Integer consentStatus;

    /** The last setDoNotTrackStatus value; null when never set. */
    public static volatile Boolean doNotTrackStatus;

    private static volatile ShownAd lastShown;

    private MintegralStandIn() {
    }

    /** What a user can do with an ad on screen. */
    public interface ShownAd {
        /** The user taps the ad. */
        void click();

        /** The user closes the ad (a banner only when it shows a close button). */
        void close();

        /** The user watches the video to its end (nothing for a banner). */
        void complete();
    }

    /** The ad the SDK displayed last, or null when none has been displayed. */
    public static ShownAd lastShown() {
        return lastShown;
    }

    /** Runs [task] on the main thread later, as the SDK delivers its callbacks. */
    public static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    /** Called by the stand-in's ad classes when they display an ad. */
    public static void recordShown(ShownAd ad) {
        lastShown = ad;
    }
}
