// Stand-in for the Unity Ads SDK's BannerSize: a banner's width and height in dp.
package com.unity3d.ads;

public final class BannerSize {
    private final int width;
    private final int height;

    public BannerSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
