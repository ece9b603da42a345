// Stand-in for the Vungle SDK's BannerAdListener.
package com.vungle.ads;

public interface BannerAdListener extends BaseAdListener {
}
