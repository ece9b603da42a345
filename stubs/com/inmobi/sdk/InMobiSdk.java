// Stand-in for the InMobi SDK's InMobiSdk: init always succeeds (reported on the main thread, as the SDK
// does), and the account id, log level and partner GDPR consent it is given are kept for a run to read back.
package com.inmobi.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public final class InMobiSdk {

    public enum LogLevel { ERROR, DEBUG }

    private static volatile boolean initialized;
    private static volatile String accountId;
    private static volatile JSONObject partnerGDPRConsent;

    private InMobiSdk() {
    }

    public static void init(Context context, String accountId, JSONObject consentObject,
                            SdkInitializationListener listener) {
        InMobiSdk.accountId = accountId;
        if (consentObject != null) {
            partnerGDPRConsent = consentObject;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            initialized = true;
            listener.onInitializationComplete(null);
        });
    }

    public static boolean isSDKInitialized() {
        return initialized;
    }

    public static String getVersion() {
        return "11.1.1";
    }

    /** The stand-in writes no logs of its own. */
    public static void setLogLevel(LogLevel level) {
    }

    public static void setPartnerGDPRConsent(JSONObject consent) {
        partnerGDPRConsent = consent;
    }

    /** The account id init was given, or null before init. */
    public static String getAccountId() {
        return accountId;
    }

    /** The last consent object set, or null when none was. */
    public static JSONObject getPartnerGDPRConsent() {
        return partnerGDPRConsent;
    }
}
