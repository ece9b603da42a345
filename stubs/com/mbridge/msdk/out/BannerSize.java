// Stand-in for the Mintegral SDK's BannerSize: the width and height in dp (the size type, 4 standard, 2 medium
// rectangle, 5 set by the developer, changes nothing in the stand-in).
package com.mbridge.msdk.out;

public class BannerSize {

    final int width;
    final int height;

    public BannerSize(int sizeType, int width, int height) {
        this.width = width;
        this.height = height;
    }
}
