// Stand-in for the Unity Ads SDK's IUnityAdsTokenListener.
package com.unity3d.ads;

public interface IUnityAdsTokenListener {
    /** The bid token, or null when Unity Ads has none to give. */
    void onUnityAdsTokenReady(String token);
}
