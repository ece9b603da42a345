// Stand-in for Meta Audience Network's Ad: what every ad of the SDK offers that the CloudX adapter calls.
package com.facebook.ads;

public interface Ad {

    /** True once the ad can no longer be shown; the stand-in's ads are invalidated by destroy. */
    boolean isAdInvalidated();

    void destroy();
}
