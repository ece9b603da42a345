// Stand-in for the Vungle SDK's VungleError: a code and a message, with the codes the CloudX adapter maps.
package com.vungle.ads;

public class VungleError extends Exception {

    public static final int INVALID_APP_ID = 2;
    public static final int SDK_NOT_INITIALIZED = 6;
    public static final int API_FAILED_STATUS_CODE = 104;
    public static final int INVALID_PLACEMENT_ID = 201;
    public static final int AD_CONSUMED = 202;
    public static final int AD_IS_LOADING = 203;
    public static final int AD_ALREADY_LOADED = 204;
    public static final int AD_IS_PLAYING = 205;
    public static final int AD_ALREADY_FAILED = 206;
    public static final int PLACEMENT_AD_TYPE_MISMATCH = 207;
    public static final int INVALID_BID_PAYLOAD = 208;
    public static final int AD_NOT_LOADED = 210;
    public static final int PLACEMENT_SLEEP = 212;
    public static final int AD_RESPONSE_TIMED_OUT = 217;
    public static final int AD_EXPIRED = 304;
    public static final int NETWORK_ERROR = 3001;
    public static final int NETWORK_UNREACHABLE = 3002;
    public static final int NO_SERVE = 10001;

    private final int code;
    private final String errorMessage;

    public VungleError(int code, String errorMessage) {
        super(errorMessage);
        this.code = code;
        this.errorMessage = errorMessage;
    }

    public int getCode() {
        return code;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
