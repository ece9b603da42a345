// Stand-in for the Unity Ads SDK's UnityAdsError: a numeric code and a message.
package com.unity3d.ads;

public final class UnityAdsError {
    /** No ad for the placement: what a load without a bid payload gets. */
    public static final int LOAD_NO_FILL = 52100;
    /** An ad object shows once: what a second show of it gets. */
    public static final int SHOW_ALREADY_SHOWN = 52107;

    private final int code;
    private final String message;

    public UnityAdsError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "UnityAdsError(" + code + ", " + message + ")";
    }
}
