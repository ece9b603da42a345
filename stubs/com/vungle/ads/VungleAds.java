// Stand-in for the Vungle (Liftoff Monetize) SDK's VungleAds entry point: initialisation succeeds for any
// non-empty app id, and the bidding token is one random value made once per process.
package com.vungle.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.UUID;

public final class VungleAds {

    private static final String BIDDING_TOKEN = UUID.randomUUID().toString();
    private static volatile boolean initialized;
    private static volatile String appId;

    private VungleAds() {
    }

    /** Reports to [listener] on the main thread, as the SDK does once its config is fetched. */
    public static void init(Context context, String appId, InitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (appId == null || appId.isEmpty()) {
                listener.onError(new VungleError(VungleError.INVALID_APP_ID, "App id is invalid"));
                return;
            }
            VungleAds.appId = appId;
            initialized = true;
            listener.onSuccess();
        });
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static String getSdkVersion() {
        return "7.7.1";
    }

    /** Collects the token off the calling thread, as the SDK does. */
    public static void getBiddingToken(Context context, BidTokenCallback callback) {
        new Thread(() -> callback.onBidTokenCollected(BIDDING_TOKEN), "vungle-bid-token").start();
    }

    /** Stand-in only: the app id the last successful init used, for a run to read back. */
    public static String initializedAppId() {
        return appId;
    }
}
