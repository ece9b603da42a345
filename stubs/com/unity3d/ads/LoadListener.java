// Stand-in for the Unity Ads SDK's LoadListener.
package com.unity3d.ads;

public interface LoadListener<T> {
    /** Called on the main thread with the loaded ad and a null error, or a null ad and the error. */
    void onAdLoaded(T ad, UnityAdsError error);
}
