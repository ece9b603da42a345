// Not part of Meta's SDK: the hook of the Audience Network stand-in through which a run plays the user's
// part on the ad last shown (click, close, finish a rewarded ad), and the main-thread posting its ads share.
package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;

public final class AudienceNetworkStandIn {

    private static volatile Shown lastShown;

    private AudienceNetworkStandIn() {
    }

    /** What a user can do to an ad on screen. Each action reaches the ad's listener on the main thread. */
    public interface Shown {
        void click();

        /** Closes a full-screen ad; a banner has no close. */
        void close();

        /** Watches a rewarded ad to its end; only a rewarded ad has one. */
        void complete();
    }

    /** The ad shown last (a banner counts once its impression is logged), or null. */
    public static Shown lastShown() {
        return lastShown;
    }

    static void shown(Shown ad) {
        lastShown = ad;
    }

    /** Runs on the main thread after the current task, as the SDK delivers its callbacks. */
    static void onMain(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
