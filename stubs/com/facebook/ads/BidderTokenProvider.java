// Stand-in for Meta Audience Network's BidderTokenProvider: the bidder token that goes into bid requests,
// made once per process from a random UUID.
package com.facebook.ads;

import android.content.Context;
import java.util.UUID;

public class BidderTokenProvider {

    private static final String TOKEN = "meta-standin-" + UUID.randomUUID();

    /** Blocks like the real call, which is why callers ask off the main thread. */
    public static String getBidderToken(Context context) {
        return TOKEN;
    }
}
