// Stand-in for the Unity Ads SDK's ShowFinishState: how a full-screen show ended.
package com.unity3d.ads;

public enum ShowFinishState {
    /** The user watched the ad to its end. */
    COMPLETED,
    /** The user closed the ad before its end. */
    SKIPPED
}
