// Stand-in for Google Play services' AdvertisingIdClient: a device without Play services.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import java.io.IOException;

public class AdvertisingIdClient {

    /** Blocks like the real call; throws, as on a device without Play services. */
    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        throw new IOException("Google Play services not available");
    }

    /** The id and its limit-ad-tracking flag; this stand-in never has one to give. */
    public abstract static class Info {
        public abstract String getId();

        public abstract boolean isLimitAdTrackingEnabled();
    }
}
