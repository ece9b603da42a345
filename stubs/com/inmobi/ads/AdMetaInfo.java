// Stand-in for the InMobi SDK's AdMetaInfo: the loaded ad's details passed to load and display callbacks
// (the adapter reads none of them).
package com.inmobi.ads;

public final class AdMetaInfo {

    AdMetaInfo() {
    }
}
