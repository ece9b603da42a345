// Stand-in for Meta Audience Network's AdSize: the banner sizes the CloudX adapter asks for, in dp.
package com.facebook.ads;

public class AdSize {

    /** Both take the width of their container. */
    public static final AdSize BANNER_HEIGHT_50 = new AdSize(50);
    public static final AdSize RECTANGLE_HEIGHT_250 = new AdSize(250);

    private final int height;

    private AdSize(int height) {
        this.height = height;
    }

    public int getHeight() {
        return height;
    }
}
