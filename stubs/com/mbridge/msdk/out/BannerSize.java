// Stand-in for the Mintegral SDK's BannerSize: a size type (4 standard, 2 medium rectangle, 5 set by the
// developer) and the width and height in dp.
package com.mbridge.msdk.out;

public class BannerSize {

    final int sizeType;
    final int width;
    final int height;

    public BannerSize(int sizeType, int width, int height) {
        this.sizeType = sizeType;
        this.width = width;
        this.height = height;
    }
}
