// Stand-in for Google Play services' AdvertisingIdClient: a device without Play services,
// unless a run gives it an advertising id through setAdvertisingIdInfo.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import java.io.IOException;

public class AdvertisingIdClient {

    private static volatile Info info;

    /** Gives the device an advertising id; null takes it away again. */
    public static void setAdvertisingIdInfo(Info value) {
        info = value;
    }

    /** Blocks like the real call; throws when no id was given, as a device without Play services. */
    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        Info current = info;
        if (current == null) {
            throw new IOException("Google Play services not available");
        }
        return current;
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        public Info(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }
}
