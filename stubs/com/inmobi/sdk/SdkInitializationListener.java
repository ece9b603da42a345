// Stand-in for the InMobi SDK's SdkInitializationListener: told once when InMobiSdk.init is done.
package com.inmobi.sdk;

public interface SdkInitializationListener {
    /** A null error means the SDK is ready. */
    void onInitializationComplete(Error error);
}
