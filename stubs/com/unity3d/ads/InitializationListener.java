// Stand-in for the Unity Ads SDK's InitializationListener.
package com.unity3d.ads;

public interface InitializationListener {
    /** Called on the main thread; a null error means Unity Ads is ready. */
    void onInitializationComplete(UnityAdsError error);
}
