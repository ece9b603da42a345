// Not part of the Vungle SDK: the stand-in's hook through which a run plays the user of the last ad shown.
package com.vungle.ads;

public final class VungleStandIn {

    private static volatile BaseAd lastShown;

    private VungleStandIn() {
    }

    static void shown(BaseAd ad) {
        lastShown = ad;
    }

    /** The last ad that started playing (a full-screen ad or a banner's), or null. */
    public static BaseAd lastShown() {
        return lastShown;
    }

    /** The user taps the ad: onAdClicked, then onAdLeftApplication. */
    public static void click() {
        BaseAd ad = lastShown;
        if (ad != null) ad.userClicks();
    }

    /** The user watches the ad to its end: a rewarded ad reports onAdRewarded. */
    public static void complete() {
        BaseAd ad = lastShown;
        if (ad != null) ad.userCompletes();
    }

    /** The user closes the ad: onAdEnd. */
    public static void close() {
        BaseAd ad = lastShown;
        if (ad != null) ad.userCloses();
    }
}
