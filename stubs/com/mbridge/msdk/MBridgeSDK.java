// Stand-in for the Mintegral SDK's MBridgeSDK: builds the init configuration, initialises (always successfully,
// reporting on the main thread) and takes the consent and do-not-track calls, kept in MintegralStandIn.
package com.mbridge.msdk;

import android.content.Context;

import com.mbridge.msdk.out.SDKInitStatusListener;

import java.util.HashMap;
import java.util.Map;

public class MBridgeSDK {

    public Map<String, String> getMBConfigurationMap(String appId, String appKey) {
        Map<String, String> configuration = new HashMap<>();
        configuration.put("appId", appId);
        configuration.put("appKey", appKey);
        return configuration;
    }

    public void init(Map<String, String> configuration, Context context, SDKInitStatusListener listener) {
        MintegralStandIn.initConfiguration = new HashMap<>(configuration);
        MintegralStandIn.post(() -> {
            if (listener != null) {
                listener.onInitSuccess();
            }
        });
    }

    /** 1 for consent, 0 for none. */
    public void setConsentStatus(Context context, int status) {
        MintegralStandIn.consentStatus = status;
    }

    /** Drops a consent set before, so the SDK goes back to its own default (the IAB TCF string). */
    public void setConsentStatus(Context context) {
        MintegralStandIn.consentStatus = null;
    }

    public void setDoNotTrackStatus(Context context, boolean doNotTrack) {
        MintegralStandIn.doNotTrackStatus = doNotTrack;
    }
}
