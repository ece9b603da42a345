// Stand-in for the Vungle SDK's InterstitialAdListener.
package com.vungle.ads;

public interface InterstitialAdListener extends BaseAdListener {
}
