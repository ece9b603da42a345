// Stand-in for the Unity Ads SDK's AdFormat: the format a bid token is asked for.
package com.unity3d.ads;

public enum AdFormat {
    /** A token usable for any format. */
    UNSPECIFIED
}
