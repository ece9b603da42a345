// Stand-in for the Unity Ads SDK's MediationInfo: the mediator's name and versions, which the real SDK sends with
// each request; the stand-in makes no requests, so it keeps none of them.
package com.unity3d.ads;

public final class MediationInfo {

    public MediationInfo(String name, String version, String adapterVersion) {
    }
}
