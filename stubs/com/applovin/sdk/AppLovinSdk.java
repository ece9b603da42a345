// Stand-in for AppLovin MAX's SDK class: only its version code, which the CloudX SDK reads to pick
// the communicator getter.
package com.applovin.sdk;

public class AppLovinSdk {
    /** 13.3.0, a version that has the context-free communicator getter. */
    public static final int VERSION_CODE = 13030000;

    private AppLovinSdk() {
    }
}
