// Stand-in for the Mintegral SDK's BidManager: the buyer uid (bid token) sent with bid requests, one random
// value per process, as the SDK makes one per install.
package com.mbridge.msdk.mbbid.out;

import android.content.Context;

import java.util.UUID;

public class BidManager {

    private static final String BUYER_UID = UUID.randomUUID().toString();

    public static String getBuyerUid(Context context) {
        return BUYER_UID;
    }
}
