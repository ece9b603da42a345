/*
 * Extension helpers map an AdType to its banner size or to the public CloudXAdFormat enum.
 */
package io.cloudx.sdk.internal

import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.adapter.CloudXAdViewSize

internal fun AdType.size(): CloudXAdViewSize {
    // Throws IllegalStateException for Interstitial or Rewarded; after the check, a smart cast
    // exposes Banner.size.
    check(this is AdType.Banner) { "size() called on non-Banner AdType: $this" }
    return size
}

internal fun AdType.toCloudXAdFormat(): CloudXAdFormat {
    return when (this) {
        AdType.Banner.Standard -> CloudXAdFormat.BANNER
        AdType.Banner.MREC -> CloudXAdFormat.MREC
        AdType.Interstitial -> CloudXAdFormat.INTERSTITIAL
        AdType.Rewarded -> CloudXAdFormat.REWARDED
    }
}
